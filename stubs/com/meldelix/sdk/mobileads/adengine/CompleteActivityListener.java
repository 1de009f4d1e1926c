// Stand-in for the ad service SDK's listener for a credit's validation.
package com.meldelix.sdk.mobileads.adengine;

import com.meldelix.sdk.mobileads.model.IncentivizedReward;

public interface CompleteActivityListener {
    void onCompleteActivitySuccess(IncentivizedReward reward);

    void onCompleteActivityFailure(String errorCode, String errorMessage);
}
