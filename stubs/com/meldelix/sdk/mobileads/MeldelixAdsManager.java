// Stand-in for the ad service SDK's manager, which is not to be had here. It keeps what it is
// given, makes stand-in ads, validates each credit once and serves one custom content item per
// load; calls with no other visible result write one log line.
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.auth.AnonymousAuthorizationProvider;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.customcontent.CustomContent;
import com.meldelix.sdk.mobileads.customcontent.CustomContentDelegate;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.util.ZadeAppLoadId;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MeldelixAdsManager {
    private static final String TAG = "MeldelixAdsManager";
    private static final String VERSION = "1.0.0-stand-in";

    /** The app's delegate given at start; rewarded ads hand it their credits. */
    static AdsDelegate sAdsDelegate;
    private static boolean sStarted;
    private static boolean sPaused;
    private static final Map<String, String> sUserValues = new HashMap<String, String>();
    private static final Map<String, AdTargetingValue> sGlobalTargeting = new HashMap<String, AdTargetingValue>();
    private static final Set<IncentivizedCredit> sCompletedCredits = new HashSet<IncentivizedCredit>();
    private static long sLastLineItemID;

    public static void start(Activity activity, AnonymousAuthorizationProvider authorizationProvider,
                             String environmentName, int keySpaceId, AdsDelegate adsDelegate,
                             ClientConfigOptions options, String unityVersion) {
        sAdsDelegate = adsDelegate;
        sStarted = true;
        Log.i(TAG, "start " + environmentName + " " + keySpaceId + " " + unityVersion);
    }

    public static boolean wasStarted() {
        return sStarted;
    }

    public static void startStandInAdLoad(Activity activity, AdsDelegate adsDelegate) {
        Log.i(TAG, "startStandInAdLoad " + adsDelegate);
    }

    public static void pause() {
        sPaused = true;
    }

    public static void resume() {
        sPaused = false;
    }

    public static boolean isPaused() {
        return sPaused;
    }

    public static String version() {
        return VERSION;
    }

    public static void setAppNetworkUserId(String value) {
        keepUserValue("appNetworkUserId", value);
    }

    public static void setPlayerId(String value) {
        keepUserValue("playerId", value);
    }

    public static void setZLiveId(String value) {
        keepUserValue("zLiveId", value);
    }

    public static void setZLiveToken(String value) {
        keepUserValue("zLiveToken", value);
    }

    public static void setFacebookId(String value) {
        keepUserValue("facebookId", value);
    }

    public static void setFacebookToken(String value) {
        keepUserValue("facebookToken", value);
    }

    public static void setGwfId(String value) {
        keepUserValue("gwfId", value);
    }

    public static void setGwfToken(String value) {
        keepUserValue("gwfToken", value);
    }

    public static void setUserAuthInfo(String snid, String zid, String authToken) {
        keepUserValue("userAuthInfo", snid + "," + zid + "," + authToken);
    }

    private static synchronized void keepUserValue(String name, String value) {
        sUserValues.put(name, value);
        Log.i(TAG, name + "=" + value);
    }

    public static synchronized void addGlobalTargetingParameter(String key, AdTargetingValue value) {
        sGlobalTargeting.put(key, value);
        Log.i(TAG, "addGlobalTargetingParameter " + key + "=" + value);
    }

    public static synchronized void removeGlobalTargetingParameter(String key) {
        sGlobalTargeting.remove(key);
        Log.i(TAG, "removeGlobalTargetingParameter " + key);
    }

    public static synchronized void removeAllGlobalTargetingParameters() {
        sGlobalTargeting.clear();
        Log.i(TAG, "removeAllGlobalTargetingParameters");
    }

    public static BannerView createBannerView(Activity activity, String slotName, int maxAdWidth, int maxAdHeight) {
        return new BannerView(activity, slotName);
    }

    public static InterstitialAd createInterstitialAd(Activity activity, String slotName) {
        return new InterstitialAd(slotName);
    }

    public static PrestitialAd createPrestitialAd(Activity activity, String slotName) {
        return new PrestitialAd(slotName);
    }

    public static RewardedAd createRewardedAd(Context context, String slotName) {
        return new RewardedAd(slotName);
    }

    /** Validates a credit once: a second call for the same credit fails. */
    public static void completeActivity(Activity activity, IncentivizedCredit credit, CompleteActivityListener listener) {
        boolean firstTime;
        synchronized (sCompletedCredits) {
            firstTime = sCompletedCredits.add(credit);
        }
        if (firstTime) {
            listener.onCompleteActivitySuccess(credit.getReward());
        } else {
            listener.onCompleteActivityFailure("ALREADY_COMPLETED", "credit was already completed");
        }
    }

    public static void onProcessedCredit(IncentivizedCredit credit) {
        Log.i(TAG, "onProcessedCredit " + credit);
    }

    public static void loadCustomContent(Activity activity, CustomContentDelegate delegate, String slotName) {
        if (slotName == null || slotName.length() == 0) {
            delegate.onFailedToLoadCustomContent(slotName, "no slot name");
            return;
        }
        long lineItemID;
        synchronized (MeldelixAdsManager.class) {
            lineItemID = ++sLastLineItemID;
        }
        Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("slot", slotName);
        payload.put("lineItemID", lineItemID);
        delegate.onLoadedCustomContent(Collections.singletonList(
                new CustomContent(lineItemID, slotName, new JSONObject(payload))));
    }

    public static void setMemoryThresholdEnabled(boolean enabled) {
        Log.i(TAG, "setMemoryThresholdEnabled " + enabled);
    }

    public static void setMemoryThreshold(long memoryThreshold) {
        Log.i(TAG, "setMemoryThreshold " + memoryThreshold);
    }

    public static ZadeAppLoadId.ValidationResult setAppLoadId(long appLoadId) {
        return appLoadId > 0 ? ZadeAppLoadId.ValidationResult.VALID : ZadeAppLoadId.ValidationResult.INVALID;
    }
}
