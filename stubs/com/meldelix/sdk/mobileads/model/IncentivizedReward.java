// Stand-in for the ad service SDK's reward: what a credit is worth once validated.
package com.meldelix.sdk.mobileads.model;

public class IncentivizedReward {
    private final String mValidity;
    private final String mValiditySignature;
    private final String mType;
    private final String mValue;

    public IncentivizedReward(String validity, String validitySignature, String type, String value) {
        mValidity = validity;
        mValiditySignature = validitySignature;
        mType = type;
        mValue = value;
    }

    public String getValidity() {
        return mValidity;
    }

    public String getValiditySignature() {
        return mValiditySignature;
    }

    public String getType() {
        return mType;
    }

    public String getValue() {
        return mValue;
    }
}
