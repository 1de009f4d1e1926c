// Stand-in for the ad service SDK's targeting value: a string value for a targeting key.
package com.meldelix.sdk.mobileads;

public class AdTargetingValue {
    private final String mValue;

    public AdTargetingValue(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
