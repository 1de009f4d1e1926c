// Stand-in for the ad service SDK's banner: a plain solid view that is loaded as soon as it has a
// delegate. Its view events are only logged.
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

public class BannerView extends View {
    private static final String TAG = "BannerView";

    private final String mSlotName;
    private BannerAdDelegate mDelegate;

    public BannerView(Context context, String slotName) {
        super(context);
        mSlotName = slotName;
        setBackgroundColor(Color.rgb(255, 160, 0));
    }

    public void setDelegate(BannerAdDelegate delegate) {
        mDelegate = delegate;
        if (mDelegate != null) {
            mDelegate.onLoadedAd(mSlotName);
        }
    }

    public void onViewShown() {
        Log.i(TAG, "onViewShown " + mSlotName);
    }

    public void onViewHidden() {
        Log.i(TAG, "onViewHidden " + mSlotName);
    }

    public void destroy() {
        mDelegate = null;
        Log.i(TAG, "destroy " + mSlotName);
    }
}
