// Stand-in for the ad service SDK's ad engine bridge: it only keeps the engine plug-in's name.
package com.meldelix.sdk.mobileads.adengine;

import android.util.Log;

public class AdEngineMethodCall {
    private static String sPluginName;

    public static void setPluginName(String pluginName) {
        sPluginName = pluginName;
        Log.i("AdEngineMethodCall", "setPluginName " + sPluginName);
    }
}
