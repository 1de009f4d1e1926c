// Stand-in for the Unity engine's player class, the host that loads this plug-in. Unity is not
// served by any registry; this keeps the current activity and logs each message sent to Unity.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    private static final String TAG = "UnityPlayer";

    /** The game's activity; the host sets it. */
    public static Activity currentActivity;

    /** Writes one log line: the game object, the method and the payload, split by spaces. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + " " + method + " " + message);
    }
}
