// Stand-in for the ad service SDK's prestitial delegate.
package com.meldelix.sdk.mobileads;

public interface PrestitialAdDelegate {
    void onLoadedAd(String placement);

    void onFailedToLoadAd(String placement);

    void onDisplayedAd(String placement);

    void onSkippedAd(String placement);

    void onSkippedAdLoad(String placement);

    void onFailedToDisplayAd(String placement);

    void onDismissedAd(String placement, boolean skippable);

    void onClickedAd(String placement);

    void onFailedMemoryThreshold(String placement, String error);

    float getVolumeForAd(String placement);
}
