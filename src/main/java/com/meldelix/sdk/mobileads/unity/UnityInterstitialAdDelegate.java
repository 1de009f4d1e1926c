package com.meldelix.sdk.mobileads.unity;

import com.unity3d.player.UnityPlayer;
import com.meldelix.sdk.mobileads.InterstitialAd;
import com.meldelix.sdk.mobileads.InterstitialAdDelegate;

/**
 * Given an interstitial ad delegate this class calls Unity methods
 * and provides the interstitial as a parameter to identify the interstitial
 * associated with the method call.
 */
public class UnityInterstitialAdDelegate implements InterstitialAdDelegate {
    /**
     * The constructor requires the following two objects:
     * @param interstitialAd - The interstitial associated with the delegate calls.
     * @param unityGameObject - The Unity game object representing the native mobile
     *                          ads SDK
     */
    public UnityInterstitialAdDelegate(InterstitialAd interstitialAd, String unityGameObject) {
        // Both values are stored without checks. If either is null, every callback below does
        // nothing instead of failing.
        m_interstitialAd = interstitialAd;
        m_unityObjectName = unityGameObject;
    }

    /**
     * Retrieves the interstitial associated with the delegate calls
     * from this class.
     * @return a string representation of the interstitial's hashcode
     */
    private String getInterstitialObjHashCode() {
        // Unity receives the decimal form of hashCode() as the ad's identifier. A negative value
        // keeps its sign, so -42 is sent as "-42".
        return String.valueOf(m_interstitialAd.hashCode());
    }

    /**
     * Calls the Unity interstitial delegate method sending the interstitial
     *
     * @param placement the placement chosen when the ad was requested to be loaded
     */
    @Override
    public void onLoadedAd(String placement) {
        // The event is dropped silently when either field is null. The placement is not forwarded,
        // so load, failed-load and skip messages carry only the identifier.
        if (m_interstitialAd != null && m_unityObjectName != null) {
            UnityPlayer.UnitySendMessage(m_unityObjectName,
                                         "OnInterstitialAdLoaded",
                                         getInterstitialObjHashCode());
        }
    }

    /**
     * Calls the Unity interstitial delegate method sending the interstitial
     *
     * @param placement the placement chosen when the ad was requested to be loaded
     */
    @Override
    public void onFailedToLoadAd(String placement) {
        if (m_interstitialAd != null && m_unityObjectName != null) {
            UnityPlayer.UnitySendMessage(m_unityObjectName,
                                         "OnInterstitialAdFailedToLoad",
                                         getInterstitialObjHashCode());
        }
    }

    /**
     * Calls the Unity interstitial delegate method sending the interstitial
     *
     * @param placement the placement chosen when the ad was requested to be loaded
     */
    @Override
    public void onDisplayedAd(String placement, String surface) {
        if (m_interstitialAd != null && m_unityObjectName != null) {
            // Events that carry a surface send "identifier:surface". A null surface leaves the
            // tail empty, for example "42:".
            UnityPlayer.UnitySendMessage(
                m_unityObjectName,
                "OnInterstitialAdDisplayed",
                getInterstitialObjHashCode() + ":" + formatSurfaceName(surface));
        }
    }

    /**
     * Calls the Unity interstitial delegate method sending the interstitial
     *
     * @param placement the placement chosen when the ad was requested to be loaded
     */
    @Override
    public void onSkippedAd(String placement) {
        if (m_interstitialAd != null && m_unityObjectName != null) {
            UnityPlayer.UnitySendMessage(m_unityObjectName,
                                         "OnInterstitialAdSkipped",
                                         getInterstitialObjHashCode());
        }
    }

    /**
     * Calls the Unity interstitial delegate method sending the interstitial
     *
     * @param placement the placement chosen when the ad was requested to be loaded
     */
    @Override
    public void onFailedToDisplayAd(String placement, boolean reportable, String surface) {
        // The reportable flag is not forwarded, so this payload has the same two fields as the
        // displayed event.
        if (m_interstitialAd != null && m_unityObjectName != null) {
            UnityPlayer.UnitySendMessage(
                m_unityObjectName,
                "OnInterstitialAdFailedToDisplay",
                getInterstitialObjHashCode() + ":" + formatSurfaceName(surface));
        }
    }

    /**
     * Calls the Unity interstitial delegate method sending the interstitial
     *
     * @param placement the placement chosen when the ad was requested to be loaded
     */
    @Override
    public void onDismissedAd(String placement, boolean skippable, String surface) {
        // The skippable flag is not forwarded. Only the identifier and the surface reach Unity.
        if (m_interstitialAd != null && m_unityObjectName != null) {
            UnityPlayer.UnitySendMessage(m_unityObjectName,
                                         "OnInterstitialAdDismissed",
                                         getInterstitialObjHashCode()
                                             + ":"
                                             + formatSurfaceName(surface));
        }
    }

    /**
     * Calls the Unity interstitial delegate method sending the interstitial
     *
     * @param placement the placement chosen when the ad was requested to be loaded
     */
    @Override
    public void onClickedAd(String placement, String surface) {
        if (m_interstitialAd != null && m_unityObjectName != null) {
            UnityPlayer.UnitySendMessage(m_unityObjectName,
                                         "OnInterstitialAdClicked",
                                         getInterstitialObjHashCode()
                                             + ":"
                                             + formatSurfaceName(surface));
        }
    }

    /**
     * Calls the Unity interstitial delegate method sending the interstitial
     *
     * @param placement the placement chosen when the ad was requested to be loaded
     */
    @Override
    public void onFailedMemoryThreshold(String placement, String error, String surface) {
        if (m_interstitialAd != null && m_unityObjectName != null) {
            // This payload has three colon-separated fields: identifier:placement:surface. The
            // error text is not sent. A null placement is written as "null" by string
            // concatenation, for example "42:null:".
            UnityPlayer.UnitySendMessage(m_unityObjectName,
                                         "OnInterstitialAdFailedMemoryThreshold",
                                         getInterstitialObjHashCode()
                                             + ":"
                                             + placement
                                             + ":"
                                             + formatSurfaceName(surface));
        }
    }

    /**
     * Maps null to "" so the payload keeps the same number of colon-separated fields. Plain
     * concatenation would insert the text "null" instead.
     */
    private String formatSurfaceName(String surface) {
        return surface == null ? "" : surface;
    }

    /**
     * Every interstitial placement is given volume 0, whatever the placement.
     */
    @Override
    public float getVolumeForAd(String placement) {
        return 0;
    }

    /** The interstitial associated with the delegate calls from
    this class. */
    private InterstitialAd m_interstitialAd;

    /** The Unity game object representing the native Mobile Ads SDK, through which
    delegate calls are made into Unity from this class. */
    private String m_unityObjectName;
}
