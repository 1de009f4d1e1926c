package com.meldelix.sdk.mobileads.unity;

import com.meldelix.sdk.mobileads.AdTargetingValue;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;

import java.util.HashMap;
import java.util.Map;

/**
 * UnityTargetingContext allows the SDK consumer to register user data for ad
 * targeting.
 * 
 * Values may be passed immediately after instantiating the
 * UnityTargetingContext object. Until MeldelixAdsManager has been started they
 * are held here and only handed to MeldelixAdsManager by
 * addParametersToManager().
 */
public class UnityTargetingContext {
    private String mAppNetworkUserId;
    private String mPlayerId;
    private String mZLiveId;
    private String mZLiveToken;
    private String mFacebookId;
    private String mFacebookToken;
    private String mGwfId;
    private String mGwfToken;
    private String mSnId;
    private String mSnZid;
    private String mSnAuthToken;
    /**
     * One value per key, so a later put for the same key replaces the earlier one.
     */
    private Map<String, String> mTargetingParameters = new HashMap<String, String>();

    /**
     * Puts all the values held from the setters into MeldelixAdsManager as
     * ad targeting parameters.
     */
    public void addParametersToManager() {
        // A null held value means "not set" and is skipped. Passing null to a setter before start
        // therefore drops an earlier held value instead of clearing it in the manager.
        if (mAppNetworkUserId != null) {
            MeldelixAdsManager.setAppNetworkUserId(mAppNetworkUserId);
        }

        if (mPlayerId != null) {
            MeldelixAdsManager.setPlayerId(mPlayerId);
        }

        if (mZLiveId != null) {
            MeldelixAdsManager.setZLiveId(mZLiveId);
        }

        if (mZLiveToken != null) {
            MeldelixAdsManager.setZLiveToken(mZLiveToken);
        }

        if (mFacebookId != null) {
            MeldelixAdsManager.setFacebookId(mFacebookId);
        }

        if (mFacebookToken != null) {
            MeldelixAdsManager.setFacebookToken(mFacebookToken);
        }

        if (mGwfId != null) {
            MeldelixAdsManager.setGwfId(mGwfId);
        }

        if (mGwfToken != null) {
            MeldelixAdsManager.setGwfToken(mGwfToken);
        }

        // Auth info is forwarded only as a complete set. If any of the three held values is null,
        // none of them are sent.
        if (mSnId != null && mSnZid != null && mSnAuthToken != null) {
            MeldelixAdsManager.setUserAuthInfo(mSnId, mSnZid, mSnAuthToken);
        }

        // The held map is never cleared here, so calling this method again re-sends every entry.
        // HashMap gives no order, but each key appears once, so order does not change the result.
        for (Map.Entry<String, String> entry : mTargetingParameters.entrySet()) {
            AdTargetingValue value = new AdTargetingValue(entry.getValue());
            MeldelixAdsManager.addGlobalTargetingParameter(entry.getKey(), value);
        }
    }

    /**
     * Set the app user's ID from the Application Network.
     * 
     * @param value the appNetworkUserId
     */
    public void setAppNetworkUserId(String value) {
        if (MeldelixAdsManager.wasStarted()) {
            MeldelixAdsManager.setAppNetworkUserId(value);
        } else {
            mAppNetworkUserId = value;
        }
    }

    /**
     * Set the app user's player ID.
     * 
     * @param value the playerId
     */
    public void setPlayerId(String value) {
        if (MeldelixAdsManager.wasStarted()) {
            MeldelixAdsManager.setPlayerId(value);
        } else {
            mPlayerId = value;
        }
    }

    /**
     * Set the user's ZLive ID.
     * 
     * @param value the ZLive ID
     */
    public void setZLiveId(String value) {
        if (MeldelixAdsManager.wasStarted()) {
            MeldelixAdsManager.setZLiveId(value);
        } else {
            mZLiveId = value;
        }
    }

    /**
     * Set the user's ZLive Token.
     * 
     * @param value the ZLive Token
     */
    public void setZLiveToken(String value) {
        if (MeldelixAdsManager.wasStarted()) {
            MeldelixAdsManager.setZLiveToken(value);
        } else {
            mZLiveToken = value;
        }
    }

    /**
     * Set the user's Facebook ID.
     * 
     * @param value the Facebook ID
     */
    public void setFacebookId(String value) {
        if (MeldelixAdsManager.wasStarted()) {
            MeldelixAdsManager.setFacebookId(value);
        } else {
            mFacebookId = value;
        }
    }

    /**
     * Set the user's Facebook Token.
     * 
     * @param value the Facebook Token
     */
    public void setFacebookToken(String value) {
        if (MeldelixAdsManager.wasStarted()) {
            MeldelixAdsManager.setFacebookToken(value);
        } else {
            mFacebookToken = value;
        }
    }

    /**
     * Set the user's GWF ID.
     * 
     * @param value the GWF ID
     */
    public void setGwfId(String value) {
        if (MeldelixAdsManager.wasStarted()) {
            MeldelixAdsManager.setGwfId(value);
        } else {
            mGwfId = value;
        }
    }

    /**
     * Set the user's GWF Token.
     * 
     * @param value the GWF Token
     */
    public void setGwfToken(String value) {
        if (MeldelixAdsManager.wasStarted()) {
            MeldelixAdsManager.setGwfToken(value);
        } else {
            mGwfToken = value;
        }
    }

    /**
     * Holds user identification so that ad targeting can use it. Held values
     * are only handed on if all three are non-null.
     * 
     * @param snid the social network identifier of the user
     * @param zid the zid of the user
     * @param authToken the auth token of the user
     */
    public void setUserAuthInfo(String snid, String zid, String authToken) {
        if (MeldelixAdsManager.wasStarted()) {
            MeldelixAdsManager.setUserAuthInfo(snid, zid, authToken);
        } else {
            // All three are replaced together, including with null, so a later partial call
            // cancels an earlier complete one.
            mSnId = snid;
            mSnZid = zid;
            mSnAuthToken = authToken;
        }
    }

    /**
     * Add a global targeting parameter. The string value is wrapped in an
     * AdTargetingValue. If a held targeting parameter has the same key, its
     * value is overwritten.
     * 
     * @param key The key which helps identify the parameter
     * @param value The value of the given parameter
     */
    public void addGlobalTargetingParameter(String key, String value) {
        if (MeldelixAdsManager.wasStarted()) {
            MeldelixAdsManager.addGlobalTargetingParameter(key, new AdTargetingValue(value));
        } else if (key != null && value != null) {
            mTargetingParameters.put(key, value);
        }
    }

    /**
     * Removes a global targeting parameter, if it exists.
     * 
     * @param key The key which helps identify the parameter
     */
    public void removeGlobalTargetingParameter(String key) {
        if (MeldelixAdsManager.wasStarted()) {
            MeldelixAdsManager.removeGlobalTargetingParameter(key);
        } else if (key != null) {
            // Before start a null key is ignored. After start it goes to the manager as is.
            mTargetingParameters.remove(key);
        }
    }

    /**
     * Removes all global targeting parameters.
     */
    public void removeAllGlobalTargetingParameters() {
        if (MeldelixAdsManager.wasStarted()) {
            MeldelixAdsManager.removeAllGlobalTargetingParameters();
        } else {
            // Only held targeting parameters are cleared. Held IDs, tokens and auth info stay.
            mTargetingParameters.clear();
        }
    }
}
