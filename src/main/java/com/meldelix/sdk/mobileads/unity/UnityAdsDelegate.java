package com.meldelix.sdk.mobileads.unity;

import com.unity3d.player.UnityPlayer;
import com.meldelix.sdk.mobileads.AdsDelegate;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

import java.util.Hashtable;

/**
 * Given the ads manager's delegate calls this class keeps each credit
 * in UnityHelper.sCreditMap and calls Unity methods with the credit's
 * hash, so that Unity can fetch it with UnityHelper.getCreditFromMap.
 */
public class UnityAdsDelegate implements AdsDelegate {
    /**
     * The constructor requires the following object:
     * @param unityGameObject - The Unity game object representing the native mobile
     *                          ads SDK
     */
    public UnityAdsDelegate(String unityGameObject) {
        m_unityObjectName = unityGameObject;
    }

    /**
     * Keeps the credit under its decimal hashCode() and sends that hash to
     * Unity.
     *
     * @param credit the credit the ads manager hands the app
     */
    @Override
    public void onCreditReceived(IncentivizedCredit credit) {
        if (credit != null && m_unityObjectName != null) {
            int creditHashCode = credit.hashCode();
            if (UnityHelper.sCreditMap == null) {
                UnityHelper.sCreditMap = new Hashtable<>();
            }
            UnityHelper.sCreditMap.put(creditHashCode, credit);
            UnityPlayer.UnitySendMessage(
                m_unityObjectName, "OnCreditReceived", String.valueOf(creditHashCode));
        }
    }

    /** The Unity game object representing the native Mobile Ads SDK, through which
    delegate calls are made into Unity from this class. */
    private String m_unityObjectName;
}
