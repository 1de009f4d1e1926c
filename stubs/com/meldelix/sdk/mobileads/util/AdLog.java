// Stand-in for the ad service SDK's logger: d and e write to android.util.Log while enabled.
package com.meldelix.sdk.mobileads.util;

import android.util.Log;

public class AdLog {
    private static boolean sEnabled;

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static void setMemoryLogEnabled(boolean enabled) {
        Log.i("AdLog", "setMemoryLogEnabled " + enabled);
    }

    public static void d(String tag, String message) {
        if (sEnabled) {
            Log.d(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (sEnabled) {
            Log.e(tag, message);
        }
    }
}
