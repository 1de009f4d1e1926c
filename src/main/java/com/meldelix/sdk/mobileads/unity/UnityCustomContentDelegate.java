package com.meldelix.sdk.mobileads.unity;

import com.unity3d.player.UnityPlayer;
import com.meldelix.sdk.mobileads.customcontent.CustomContent;
import com.meldelix.sdk.mobileads.customcontent.CustomContentDelegate;

import java.util.List;

/**
 * Given a custom content delegate this class keeps the loaded content
 * in UnityHelper's line item map and calls Unity methods with it.
 */
public class UnityCustomContentDelegate implements CustomContentDelegate {
    /**
     * The constructor requires the following object:
     * @param unityGameObject - The Unity game object representing the native mobile
     *                          ads SDK
     */
    public UnityCustomContentDelegate(String unityGameObject) {
        m_unityObjectName = unityGameObject;
    }

    /**
     * Sends Unity the message UnityHelper.addToCustomContentHashMapAndReturnMessage
     * makes of the loaded content.
     *
     * @param customContentList the content loaded for the slot
     */
    @Override
    public void onLoadedCustomContent(List<CustomContent> customContentList) {
        if (customContentList != null && m_unityObjectName != null) {
            UnityPlayer.UnitySendMessage(
                m_unityObjectName,
                "OnCustomContentLoaded",
                UnityHelper.addToCustomContentHashMapAndReturnMessage(customContentList));
        }
    }

    /**
     * Calls the Unity custom content delegate method sending the slot name.
     *
     * @param slotName the slot whose content failed to load
     * @param error the reason, which is not sent
     */
    @Override
    public void onFailedToLoadCustomContent(String slotName, String error) {
        if (m_unityObjectName != null) {
            UnityPlayer.UnitySendMessage(m_unityObjectName, "OnCustomContentFailedToLoad", slotName);
        }
    }

    /** The Unity game object representing the native Mobile Ads SDK, through which
    delegate calls are made into Unity from this class. */
    private String m_unityObjectName;
}
