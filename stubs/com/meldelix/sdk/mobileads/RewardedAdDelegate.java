// Stand-in for the ad service SDK's rewarded ad delegate.
package com.meldelix.sdk.mobileads;

public interface RewardedAdDelegate {
    void onClickedAd(String placement, String surface);

    void onDismissedAd(String placement, boolean featuredReward, String surface);

    void onDisplayedAd(String placement, String surface);

    void onExpiredAd(String placement, String surface);

    void onFailedToDisplayAd(String placement, String surface);

    void onFailedToLoadAd(String placement);

    void onLoadedAd(String placement);

    void onFailedMemoryThreshold(String placement, String error, String surface);
}
