package com.meldelix.sdk.mobileads.unity;

import com.unity3d.player.UnityPlayer;
import com.meldelix.sdk.mobileads.RewardedAd;
import com.meldelix.sdk.mobileads.RewardedAdDelegate;

/**
 * Given an rewarded ad delegate this class calls Unity methods
 * and provides the rewarded ad as a parameter to identify the rewarded ad
 * associated with the method call.
 */
public class UnityRewardedAdDelegate implements RewardedAdDelegate {
    /**
     * The constructor requires the following two objects:
     * @param rewardedAd      - The rewarded ad associated with the delegate calls.
     * @param unityGameObject - The Unity game object representing the native
     *                          mobile ads SDK
     */
    public UnityRewardedAdDelegate(RewardedAd rewardedAd, String unityGameObject) {
        // Both values are stored without checks. If either is null, every callback below does
        // nothing instead of failing.
        m_rewardedAd = rewardedAd;
        m_unityObjectName = unityGameObject;
    }

    /**
     * Calls the Unity rewarded delegate method sending the rewarded ad as
     * a parameter.
     *
     * @param placement the placement chosen when the ad was requested to be loaded
     */
    @Override
    public void onClickedAd(String placement, String surface) {
        // The event is dropped silently when either field is null. The payload is
        // identifier:surface, and a null surface is sent as an empty tail, for example "42:".
        if (m_rewardedAd != null && m_unityObjectName != null) {
            int rewardedAdHashCode = m_rewardedAd.hashCode();
            UnityPlayer.UnitySendMessage(
                m_unityObjectName,
                "OnRewardedAdClicked",
                String.valueOf(rewardedAdHashCode) + ":" + formatSurfaceName(surface));
        }
    }

    /**
     * Calls the Unity rewarded delegate method sending the rewarded ad as
     * a parameter.
     *
     * @param placement the placement chosen when the ad was requested to be loaded
     */
    @Override
    public void onDismissedAd(String placement, boolean featuredReward, String surface) {
        if (m_rewardedAd != null && m_unityObjectName != null) {
            int rewardedAdHashCode = m_rewardedAd.hashCode();
            // The featuredReward flag travels as 1 or 0 between the identifier and the surface.
            // For example, hash 42, true and surface "s" give "42:1:s". Because ":" is a String,
            // the int is concatenated, not added.
            UnityPlayer.UnitySendMessage(m_unityObjectName,
                                         "OnRewardedAdDismissed",
                                         rewardedAdHashCode + ":" + (featuredReward ? 1 : 0) + ":"
                                             + formatSurfaceName(surface));
        }
    }

    /**
     * Calls the Unity rewarded delegate method sending the rewarded ad as
     * a parameter.
     *
     * @param placement the placement chosen when the ad was requested to be loaded
     */
    @Override
    public void onDisplayedAd(String placement, String surface) {
        if (m_rewardedAd != null && m_unityObjectName != null) {
            // An int plus a String concatenates, giving the same text String.valueOf would.
            int rewardedAdHashCode = m_rewardedAd.hashCode();
            UnityPlayer.UnitySendMessage(m_unityObjectName,
                                         "OnRewardedAdDisplayed",
                                         rewardedAdHashCode + ":" + formatSurfaceName(surface));
        }
    }

    /**
     * Calls the Unity rewarded delegate method sending the rewarded ad as
     * a parameter.
     *
     * @param placement the placement chosen when the ad was requested to be loaded
     */
    @Override
    public void onExpiredAd(String placement, String surface) {
        if (m_rewardedAd != null && m_unityObjectName != null) {
            int rewardedAdHashCode = m_rewardedAd.hashCode();
            UnityPlayer.UnitySendMessage(m_unityObjectName,
                                         "OnRewardedAdExpired",
                                         rewardedAdHashCode + ":" + formatSurfaceName(surface));
        }
    }

    /**
     * Calls the Unity rewarded delegate method sending the rewarded ad as
     * a parameter.
     *
     * @param placement the placement chosen when the ad was requested to be loaded
     */
    @Override
    public void onFailedToDisplayAd(String placement, String surface) {
        if (m_rewardedAd != null && m_unityObjectName != null) {
            int rewardedAdHashCode = m_rewardedAd.hashCode();
            UnityPlayer.UnitySendMessage(m_unityObjectName,
                                         "OnRewardedAdFailedToDisplay",
                                         rewardedAdHashCode + ":" + formatSurfaceName(surface));
        }
    }

    /**
     * Calls the Unity rewarded delegate method sending the rewarded ad as
     * a parameter.
     *
     * @param placement the placement chosen when the ad was requested to be loaded
     */
    @Override
    public void onFailedToLoadAd(String placement) {
        // Load events carry only the identifier. There is no surface to append here.
        if (m_rewardedAd != null && m_unityObjectName != null) {
            int rewardedAdHashCode = m_rewardedAd.hashCode();
            UnityPlayer.UnitySendMessage(
                m_unityObjectName, "OnRewardedAdFailedToLoad", String.valueOf(rewardedAdHashCode));
        }
    }

    /**
     * Calls the Unity rewarded delegate method sending the rewarded ad as
     * a parameter.
     *
     * @param placement the placement chosen when the ad was requested to be loaded
     */
    @Override
    public void onLoadedAd(String placement) {
        if (m_rewardedAd != null && m_unityObjectName != null) {
            int rewardedAdHashCode = m_rewardedAd.hashCode();
            UnityPlayer.UnitySendMessage(
                m_unityObjectName, "OnRewardedAdLoaded", String.valueOf(rewardedAdHashCode));
        }
    }

    /**
     * Calls the Unity rewarded delegate method sending the rewarded ad as
     * a parameter.
     *
     * @param placement the placement chosen when the ad was requested to be loaded
     */
    @Override
    public void onFailedMemoryThreshold(String placement, String error, String surface) {
        if (m_rewardedAd != null && m_unityObjectName != null) {
            int rewardedAdHashCode = m_rewardedAd.hashCode();
            // This payload has three fields: identifier:placement:surface. The error is not sent.
            // A null placement becomes "null", for example "42:null:".
            UnityPlayer.UnitySendMessage(m_unityObjectName,
                                         "OnRewardedAdFailedMemoryThreshold",
                                         String.valueOf(rewardedAdHashCode)
                                             + ":"
                                             + placement
                                             + ":"
                                             + formatSurfaceName(surface));
        }
    }

    /**
     * Maps null to "" so the colon-separated field count stays fixed. Concatenating null directly
     * would send the text "null".
     */
    private String formatSurfaceName(String surface) {
        return surface == null ? "" : surface;
    }

    /** The rewarded ad associated with the delegate calls from
    this class. */
    private RewardedAd m_rewardedAd;

    /** The Unity game object representing the native Mobile Ads SDK, through which
    delegate calls are made into Unity from this class. */
    private String m_unityObjectName;
}
