package com.meldelix.sdk.mobileads.unity;

import com.unity3d.player.UnityPlayer;
import com.meldelix.sdk.mobileads.BannerAdDelegate;
import com.meldelix.sdk.mobileads.BannerView;

/**
 * Given a banner ad delegate this class calls Unity methods
 * and provides the banner as a parameter to identify the banner
 * associated with the method call.
 */
public class UnityBannerAdDelegate implements BannerAdDelegate {
    /**
     * The constructor requires the following two objects:
     * @param bannerView - The banner associated with the delegate calls.
     * @param unityGameObject - The Unity game object representing the native mobile
     *                          ads SDK
     */
    public UnityBannerAdDelegate(BannerView bannerView, String unityGameObject) {
        m_bannerView = bannerView;
        m_unityObjectName = unityGameObject;
    }

    /**
     * Calls the Unity banner delegate method sending the banner
     * as a parameter.
     *
     * @param placement the placement chosen when the ad was requested to be loaded
     */
    @Override
    public void onLoadedAd(String placement) {
        if (m_bannerView != null && m_unityObjectName != null) {
            int bannerHashCode = m_bannerView.hashCode();
            UnityPlayer.UnitySendMessage(
                m_unityObjectName, "OnBannerAdLoaded", String.valueOf(bannerHashCode));
        }
    }

    /**
     * Calls the Unity banner delegate method sending the banner
     * as a parameter.
     *
     * @param placement the placement chosen when the ad was requested to be loaded
     */
    @Override
    public void onFailedToLoadAd(String placement) {
        if (m_bannerView != null && m_unityObjectName != null) {
            int bannerHashCode = m_bannerView.hashCode();
            UnityPlayer.UnitySendMessage(
                m_unityObjectName, "OnBannerAdFailedToLoad", String.valueOf(bannerHashCode));
        }
    }

    /**
     * Calls the Unity banner delegate method sending the banner
     * as a parameter.
     *
     * @param placement the placement chosen when the ad was requested to be loaded
     */
    @Override
    public void onClickedAd(String placement) {
        if (m_bannerView != null && m_unityObjectName != null) {
            int bannerHashCode = m_bannerView.hashCode();
            UnityPlayer.UnitySendMessage(
                m_unityObjectName, "OnBannerAdClicked", String.valueOf(bannerHashCode));
        }
    }

    /** The banner associated with the delegate calls from
    this class. */
    private BannerView m_bannerView;

    /** The Unity game object representing the native Mobile Ads SDK, through which
    delegate calls are made into Unity from this class. */
    private String m_unityObjectName;
}
