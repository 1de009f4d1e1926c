// Stand-in for the ad service SDK's manager delegate: the app hears of earned credits here.
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

public interface AdsDelegate {
    /** A rewarded ad was watched, and the manager hands the app the credit it earned. */
    void onCreditReceived(IncentivizedCredit credit);
}
