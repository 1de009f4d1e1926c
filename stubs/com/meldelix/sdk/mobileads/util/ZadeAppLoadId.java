// Stand-in for the ad service SDK's app load id and the result of its validation.
package com.meldelix.sdk.mobileads.util;

public class ZadeAppLoadId {
    public enum ValidationResult {
        VALID,
        INVALID
    }
}
