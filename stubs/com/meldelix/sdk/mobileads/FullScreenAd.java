// Part of the ad service SDK's stand-in: what its interstitial, prestitial and rewarded ads share.
// A precache loads at once; the ad stays loaded until it is shown or destroyed.
package com.meldelix.sdk.mobileads;

import android.util.Log;

abstract class FullScreenAd {
    protected final String mSlotName;
    private volatile boolean mLoaded;

    FullScreenAd(String slotName) {
        mSlotName = slotName;
    }

    public void precache() {
        mLoaded = true;
        onLoaded();
    }

    /** Tells the delegate that the ad loaded. */
    abstract void onLoaded();

    /** True once, for a loaded ad, which is then used up. */
    synchronized boolean takeLoadedAd() {
        boolean loaded = mLoaded;
        mLoaded = false;
        return loaded;
    }

    boolean loaded() {
        return mLoaded;
    }

    void log(String call) {
        Log.i(getClass().getSimpleName(), call + " " + mSlotName);
    }

    public void destroy() {
        mLoaded = false;
        log("destroy");
    }
}
