// Stand-in for the ad service SDK's interstitial ad.
package com.meldelix.sdk.mobileads;

public class InterstitialAd extends FullScreenAd {
    private InterstitialAdDelegate mDelegate;

    InterstitialAd(String slotName) {
        super(slotName);
    }

    public void setDelegate(InterstitialAdDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    void onLoaded() {
        if (mDelegate != null) {
            mDelegate.onLoadedAd(mSlotName);
        }
    }

    public boolean isLoaded() {
        return loaded();
    }

    public void show(String surface) {
        boolean shown = takeLoadedAd();
        if (mDelegate == null) {
            return;
        }
        if (shown) {
            mDelegate.onDisplayedAd(mSlotName, surface);
        } else {
            mDelegate.onFailedToDisplayAd(mSlotName, false, surface);
        }
    }

    public String offerImageUrl() {
        return "https://offers.invalid/" + mSlotName + ".png";
    }
}
