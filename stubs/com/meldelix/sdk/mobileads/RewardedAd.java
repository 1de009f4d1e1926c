// Stand-in for the ad service SDK's rewarded ad. Showing it earns a credit for the reward on offer,
// which the manager's delegate receives; the surface calls are only logged.
package com.meldelix.sdk.mobileads;

import android.app.Activity;

import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;

public class RewardedAd extends FullScreenAd {
    private RewardedAdDelegate mDelegate;
    private final IncentivizedReward mReward;

    RewardedAd(String slotName) {
        super(slotName);
        String validity = slotName + ":" + System.currentTimeMillis();
        mReward = new IncentivizedReward(validity, Integer.toHexString(validity.hashCode()), "coins", "10");
    }

    public void setDelegate(RewardedAdDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    void onLoaded() {
        if (mDelegate != null) {
            mDelegate.onLoadedAd(mSlotName);
        }
    }

    public boolean isAvailable() {
        return loaded();
    }

    public void show(Activity activity, String surface) {
        boolean shown = takeLoadedAd();
        if (mDelegate != null) {
            if (shown) {
                mDelegate.onDisplayedAd(mSlotName, surface);
            } else {
                mDelegate.onFailedToDisplayAd(mSlotName, surface);
            }
        }
        if (shown && MeldelixAdsManager.sAdsDelegate != null) {
            MeldelixAdsManager.sAdsDelegate.onCreditReceived(new IncentivizedCredit(mReward));
        }
    }

    public IncentivizedReward reward() {
        return mReward;
    }

    public String offerImageUrl() {
        return "https://offers.invalid/" + mSlotName + ".png";
    }

    public void didSurface(String surfaceName) {
        log("didSurface " + surfaceName);
    }

    public void didSurfaceClick(String surfaceName) {
        log("didSurfaceClick " + surfaceName);
    }

    public void didPrompt(String surfaceName) {
        log("didPrompt " + surfaceName);
    }

    public void didPromptAccept(String surfaceName) {
        log("didPromptAccept " + surfaceName);
    }

    public void didNotOfferAd() {
        log("didNotOfferAd");
    }
}
