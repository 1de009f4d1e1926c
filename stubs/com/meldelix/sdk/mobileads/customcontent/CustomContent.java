// Stand-in for the ad service SDK's custom content: a line item's JSON payload for a slot. The
// track calls are only logged.
package com.meldelix.sdk.mobileads.customcontent;

import android.util.Log;

import com.meldelix.sdk.mobileads.model.AdEvent;

import org.json.JSONObject;

public class CustomContent {
    private static final String TAG = "CustomContent";

    private final long mLineItemID;
    private final String mAdSlotName;
    private final JSONObject mJsonPayload;

    public CustomContent(long lineItemID, String adSlotName, JSONObject jsonPayload) {
        mLineItemID = lineItemID;
        mAdSlotName = adSlotName;
        mJsonPayload = jsonPayload;
    }

    public long getLineItemID() {
        return mLineItemID;
    }

    public String getAdSlotName() {
        return mAdSlotName;
    }

    public JSONObject getJsonPayload() {
        return mJsonPayload;
    }

    public void trackDisplayed() {
        Log.i(TAG, "trackDisplayed " + mLineItemID);
    }

    public void trackFailedToDisplay(AdEvent.FailedAdCause cause, String errorMessage) {
        Log.i(TAG, "trackFailedToDisplay " + mLineItemID + " " + cause + " " + errorMessage);
    }

    public void trackClicked(String clickUrl) {
        Log.i(TAG, "trackClicked " + mLineItemID + " " + clickUrl);
    }

    public void trackAndHandleClicked(String clickUrl) {
        Log.i(TAG, "trackAndHandleClicked " + mLineItemID + " " + clickUrl);
    }
}
