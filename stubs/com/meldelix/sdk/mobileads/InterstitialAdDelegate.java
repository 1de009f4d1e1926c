// Stand-in for the ad service SDK's interstitial delegate.
package com.meldelix.sdk.mobileads;

public interface InterstitialAdDelegate {
    void onLoadedAd(String placement);

    void onFailedToLoadAd(String placement);

    void onDisplayedAd(String placement, String surface);

    void onSkippedAd(String placement);

    void onFailedToDisplayAd(String placement, boolean reportable, String surface);

    void onDismissedAd(String placement, boolean skippable, String surface);

    void onClickedAd(String placement, String surface);

    void onFailedMemoryThreshold(String placement, String error, String surface);

    float getVolumeForAd(String placement);
}
