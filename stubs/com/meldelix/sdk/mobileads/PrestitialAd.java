// Stand-in for the ad service SDK's prestitial ad.
package com.meldelix.sdk.mobileads;

public class PrestitialAd extends FullScreenAd {
    private PrestitialAdDelegate mDelegate;

    PrestitialAd(String slotName) {
        super(slotName);
    }

    public void setDelegate(PrestitialAdDelegate delegate) {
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

    public void showIfAvailable() {
        boolean shown = takeLoadedAd();
        if (mDelegate == null) {
            return;
        }
        if (shown) {
            mDelegate.onDisplayedAd(mSlotName);
        } else {
            mDelegate.onSkippedAd(mSlotName);
        }
    }
}
