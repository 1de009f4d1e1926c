// Stand-in for the ad service SDK's credit: earned by watching a rewarded ad, it carries the
// reward that the ad offered until the manager validates it.
package com.meldelix.sdk.mobileads.model;

public class IncentivizedCredit {
    private final IncentivizedReward mReward;

    public IncentivizedCredit(IncentivizedReward reward) {
        mReward = reward;
    }

    public IncentivizedReward getReward() {
        return mReward;
    }
}
