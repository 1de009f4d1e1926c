// Stand-in for the ad service SDK's ad events.
package com.meldelix.sdk.mobileads.model;

public class AdEvent {
    public enum FailedAdCause {
        DisplayFailed
    }
}
