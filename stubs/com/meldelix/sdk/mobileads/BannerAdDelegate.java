// Stand-in for the ad service SDK's banner delegate.
package com.meldelix.sdk.mobileads;

public interface BannerAdDelegate {
    void onLoadedAd(String placement);

    void onFailedToLoadAd(String placement);

    void onClickedAd(String placement);
}
