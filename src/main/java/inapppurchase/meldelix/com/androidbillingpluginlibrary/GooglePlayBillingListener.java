/*
 * Receives Google Play Billing purchase and consume results and forwards them to a Unity game
 * object as success or error messages. A non-OK purchase update sends a single error message. An
 * OK update goes through processPurchases, which checks each purchase's signature against the
 * stored public key and sends one message per purchase. Consume results go to the finish-purchase
 * callback instead. The game object name, public key and the BillingUtils callback names are set
 * once at construction and shared by every handler.
 */
package inapppurchase.meldelix.com.androidbillingpluginlibrary;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GooglePlayBillingListener implements PurchasesUpdatedListener, ConsumeResponseListener {
    private static final String LOG_TAG = "GooglePlayBillingListen";

    private BillingUtils mBillingUtils;
    private String mGameObjectName = null;
    private String mPublicKey = null;

    /**
     * Stores the message target, verification key and callback-name holder as given; nothing here
     * checks them for null, so bad values only surface when a handler sends or verifies.
     */
    public GooglePlayBillingListener(String gameObject, String key, BillingUtils utils) {
        mGameObjectName = gameObject;
        mPublicKey = key;
        mBillingUtils = utils;
    }

    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        Log.d(LOG_TAG, "inside onPurchasesUpdated()");

        // Any code but OK is reported as an error and the purchase list is not read.
        if (responseCode != BillingResponse.OK) {
            Log.d(LOG_TAG, "inside onPurchasesUpdated(). Billing Response is not ok. Response code = " + responseCode);
            handleErrorResponse(responseCode);

            HashMap<String, Object> errorData = new HashMap<>();
            errorData.put("RESPONSE_CODE", responseCode);
            UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, responseCode,
                    errorData);
        } else {
            // On OK, an empty list sends nothing to Unity, because processPurchases emits messages
            // only inside its loop.
            processPurchases(responseCode, purchases);
        }
    }

    @Override
    public void onConsumeResponse(int responseCode, String purchaseToken) {
        Log.d(LOG_TAG, "onConsumeResponse: responseCode = " + responseCode + ", purchaseToken = " + purchaseToken);
        Map<String, Object> resultData = new HashMap<>();
        resultData.put("token", purchaseToken);

        if (responseCode == BillingResponse.OK) {
            UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPFinishPurchaseCallback, resultData);
        } else {
            UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPFinishPurchaseCallback, responseCode,
                    resultData);
            // The error is sent to Unity before the code is logged, so the log step cannot delay
            // or block the message.
            handleErrorResponse(responseCode);
        }
    }

    /**
     * Each purchase produces exactly one message, so a list of three purchases where one fails
     * verification yields two success messages and one error message, all on the purchase
     * callback. The given responseCode is copied into every success payload unchanged.
     */
    public void processPurchases(int responseCode, List<Purchase> purchases) {
        Log.d(LOG_TAG, "Inside process purchase. Purchases List size: " + purchases.size());
        for (Purchase currentItem : purchases) {
            String originalJson = currentItem.getOriginalJson();
            String signature = currentItem.getSignature();

            Log.d(LOG_TAG, "processPurchases: currentItem: sku = " + currentItem.getSku() + ", purchase Token = " + currentItem.getPurchaseToken());

            // Verify signature
            if (BillingUtils.verifyPurchase(mPublicKey, originalJson, signature)) {
                Log.d(LOG_TAG, "processPurchases: Purchase verified for item = " + currentItem.getSku());
                Map<String, Object> resultData = new HashMap<>();
                // RESULT_CODE is always Activity.RESULT_OK here, while RESPONSE_CODE carries the
                // billing code passed in.
                resultData.put("RESULT_CODE", Activity.RESULT_OK);
                resultData.put("RESPONSE_CODE", responseCode);
                resultData.put(GooglePlayBillingBridge.KEY_INAPP_PURCHASE_DATA, originalJson);
                resultData.put(GooglePlayBillingBridge.KEY_INAPP_DATA_SIGNATURE, signature);

                UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, resultData);
            } else {
                Log.d(LOG_TAG, "processPurchases: Something went wrong with the verification of purchase with sku = " + currentItem.getSku());
                String errorStr = String.format("PublicKey: %s, PurchaseData: %s, Signature: %s", mPublicKey,
                        originalJson, signature);

                // A failed check sends the fixed code 10004 with a formatted string rather than a
                // map, holding the key, purchase data and signature, and the loop moves on to the
                // next purchase.
                UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, 10004, errorStr);
            }
        }
    }

    /**
     * Only logs a warning naming the code; it changes no state and sends nothing, and any code not
     * listed falls to the default branch.
     */
    private void handleErrorResponse(int responseCode) {
        switch (responseCode) {
            case BillingResponse.USER_CANCELED:
                Log.w(LOG_TAG, "handleErorResponse: User cancelled. Response code = " + responseCode);
                break;
            case BillingResponse.SERVICE_DISCONNECTED:
                Log.w(LOG_TAG, "handleErorResponse: Billing client disconnected. Response code = " + responseCode);
                break;
            case BillingResponse.SERVICE_UNAVAILABLE:
                Log.w(LOG_TAG, "handleErorResponse: Service unavailable. Response code = " + responseCode);
                break;
            case BillingResponse.BILLING_UNAVAILABLE:
                Log.w(LOG_TAG, "handleErorResponse: Billing Unavailable. Response code = " + responseCode);
                break;
            case BillingResponse.ITEM_UNAVAILABLE:
                Log.w(LOG_TAG, "handleErorResponse: Item Unavailable. Response code = " + responseCode);
                break;
            case BillingResponse.DEVELOPER_ERROR:
                Log.w(LOG_TAG, "handleErorResponse: Developer error. Response code = " + responseCode);
                break;
            case BillingResponse.ERROR:
                Log.w(LOG_TAG, "handleErorResponse: Generic error. Response code = " + responseCode);
                break;
            case BillingResponse.ITEM_ALREADY_OWNED:
                Log.w(LOG_TAG, "handleErorResponse: Item Already owned. Response code = " + responseCode);
                break;
            case BillingResponse.ITEM_NOT_OWNED:
                Log.w(LOG_TAG, "handleErorResponse: Item not owned. Response code = " + responseCode);
                break;
            case BillingResponse.FEATURE_NOT_SUPPORTED:
                Log.w(LOG_TAG, "handleErorResponse: Feature Not supported. Response code = " + responseCode);
                break;
            default:
                Log.w(LOG_TAG, "handleErorResponse: Something went very wrong. Response code = " + responseCode);
                break;
        }
    }
}
