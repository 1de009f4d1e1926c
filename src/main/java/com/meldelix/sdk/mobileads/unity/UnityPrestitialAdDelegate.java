package com.meldelix.sdk.mobileads.unity;

import com.unity3d.player.UnityPlayer;
import com.meldelix.sdk.mobileads.PrestitialAd;
import com.meldelix.sdk.mobileads.PrestitialAdDelegate;

/**
 * Given an prestitial ad delegate this class calls Unity methods
 * and provides the prestitial as a parameter to identify the prestitial
 * associated with the method call.
 */
public class UnityPrestitialAdDelegate implements PrestitialAdDelegate {
    /**
     * The constructor requires the following two objects:
     * @param prestitialAd - The prestitial associated with the delegate calls.
     * @param unityGameObject - The Unity game object representing the native mobile
     *                          ads SDK
     */
    public UnityPrestitialAdDelegate(PrestitialAd prestitialAd, String unityGameObject) {
        // Both values are stored without checks. If either is null, every callback below does
        // nothing instead of failing.
        m_prestitialAd = prestitialAd;
        m_unityObjectName = unityGameObject;
    }

    /**
     * Calls the Unity prestitial delegate method sending the prestitial
     * as a parameter.
     *
     * @param placement the placement chosen when the ad was requested to be loaded
     */
    @Override
    public void onLoadedAd(String placement) {
        // The event is dropped silently when either field is null. Prestitial messages carry only
        // the decimal hashCode() of the ad, for example "42". The placement is not sent.
        if (m_prestitialAd != null && m_unityObjectName != null) {
            int prestitialAdHashCode = m_prestitialAd.hashCode();
            UnityPlayer.UnitySendMessage(
                m_unityObjectName, "OnPrestitialAdLoaded", String.valueOf(prestitialAdHashCode));
        }
    }

    /**
     * Calls the Unity prestitial delegate method sending the prestitial
     * as a parameter.
     *
     * @param placement the placement chosen when the ad was requested to be loaded
     */
    @Override
    public void onFailedToLoadAd(String placement) {
        if (m_prestitialAd != null && m_unityObjectName != null) {
            int prestitialAdHashCode = m_prestitialAd.hashCode();
            UnityPlayer.UnitySendMessage(
                m_unityObjectName, "OnPrestitialAdFailedToLoad", String.valueOf(prestitialAdHashCode));
        }
    }

    /**
     * Calls the Unity prestitial delegate method sending the prestitial
     * as a parameter.
     *
     * @param placement the placement chosen when the ad was requested to be loaded
     */
    @Override
    public void onDisplayedAd(String placement) {
        if (m_prestitialAd != null && m_unityObjectName != null) {
            int prestitialAdHashCode = m_prestitialAd.hashCode();
            UnityPlayer.UnitySendMessage(
                m_unityObjectName, "OnPrestitialAdDisplayed", String.valueOf(prestitialAdHashCode));
        }
    }

    /**
     * Calls the Unity prestitial delegate method sending the prestitial
     * as a parameter.
     *
     * @param placement the placement chosen when the ad was requested to be loaded
     */
    @Override
    public void onSkippedAd(String placement) {
        if (m_prestitialAd != null && m_unityObjectName != null) {
            int prestitialAdHashCode = m_prestitialAd.hashCode();
            UnityPlayer.UnitySendMessage(
                m_unityObjectName, "OnPrestitialAdSkipped", String.valueOf(prestitialAdHashCode));
        }
    }

    /**
     * Calls the Unity prestitial delegate method sending the prestitial
     * as a parameter.
     *
     * @param placement the placement chosen when the ad was requested to be loaded
     */
    @Override
    public void onSkippedAdLoad(String placement) {
        // This sends the same message name as onSkippedAd. On the Unity side, a skipped load and a
        // skipped display therefore arrive identically.
        if (m_prestitialAd != null && m_unityObjectName != null) {
            int prestitialAdHashCode = m_prestitialAd.hashCode();
            UnityPlayer.UnitySendMessage(
                m_unityObjectName, "OnPrestitialAdSkipped", String.valueOf(prestitialAdHashCode));
        }
    }

    /**
     * Calls the Unity prestitial delegate method sending the prestitial
     * as a parameter.
     *
     * @param placement the placement chosen when the ad was requested to be loaded
     */
    @Override
    public void onFailedToDisplayAd(String placement) {
        if (m_prestitialAd != null && m_unityObjectName != null) {
            int prestitialAdHashCode = m_prestitialAd.hashCode();
            UnityPlayer.UnitySendMessage(
                m_unityObjectName, "OnPrestitialAdFailedToDisplay", String.valueOf(prestitialAdHashCode));
        }
    }

    /**
     * The same null rule and identifier-only payload apply as in the other callbacks. The
     * skippable flag is not forwarded.
     */
    @Override
    public void onDismissedAd(String placement, boolean skippable) {
        if (m_prestitialAd != null && m_unityObjectName != null) {
            int prestitialAdHashCode = m_prestitialAd.hashCode();
            UnityPlayer.UnitySendMessage(
                m_unityObjectName, "OnPrestitialAdDismissed", String.valueOf(prestitialAdHashCode));
        }
    }

    /**
     * Calls the Unity prestitial delegate method sending the prestitial
     * as a parameter.
     *
     * @param placement the placement chosen when the ad was requested to be loaded
     */
    @Override
    public void onClickedAd(String placement) {
        if (m_prestitialAd != null && m_unityObjectName != null) {
            int prestitialAdHashCode = m_prestitialAd.hashCode();
            UnityPlayer.UnitySendMessage(
                m_unityObjectName, "OnPrestitialAdClicked", String.valueOf(prestitialAdHashCode));
        }
    }

    /**
     * Calls the Unity prestitial delegate method sending the prestitial
     * as a parameter.
     *
     * @param placement the placement chosen when the ad was requested to be loaded
     */
    @Override
    public void onFailedMemoryThreshold(String placement, String error) {
        if (m_prestitialAd != null && m_unityObjectName != null) {
            int prestitialAdHashCode = m_prestitialAd.hashCode();
            // This is the only prestitial payload with a second field: identifier:placement. The
            // error text is not sent. A null placement becomes "null", for example "42:null".
            UnityPlayer.UnitySendMessage(
                m_unityObjectName,
                "OnPrestitialAdFailedMemoryThreshold",
                String.valueOf(prestitialAdHashCode) + ":" + placement);
        }
    }

    /**
     * Every prestitial placement is given volume 0, whatever the placement.
     */
    @Override
    public float getVolumeForAd(String placement) {
        return 0;
    }

    /** The prestitial associated with the delegate calls from
    this class. */
    private PrestitialAd m_prestitialAd;

    /** The Unity game object representing the native Mobile Ads SDK, through which
    delegate calls are made into Unity from this class. */
    private String m_unityObjectName;
}
