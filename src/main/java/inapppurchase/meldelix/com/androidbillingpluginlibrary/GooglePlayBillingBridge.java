package inapppurchase.meldelix.com.androidbillingpluginlibrary;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase.PurchasesResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

//-------------------------------------------------
//  Diagnostics Codes
//
//  10003      Billing is not supported
//  10010      Billing Client is NULL / not ready
//  10011      Service disconnected
//  10012      Service connected after a disconnect
//  10013      Service connected
//
//-------------------------------------------------

public class GooglePlayBillingBridge {

    private static final String LOG_TAG = "GooglePlayBilling";

    public static final String KEY_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String KEY_INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    //Thread pool size
    private static final int POOL_SIZE = 3;

    //Members section
    private BillingClient mBillingClient;

    private BillingUtils mBillingUtils;

    private GooglePlayBillingListener mGooglePlayBillingListener;

    // The Context to use for accessing package specific preferences.
    private Context mContext;

    // An executor to facilitate purchase requests
    private Executor mExecutor;

    //Receiver object name
    private String mGameObjectName;

    //base64EncodedPublicKey property
    private String mPublicKey;

    /**
     * Stays -1 until the first onBillingSetupFinished stores the setup response code.
     */
    private int mBillingClientResponseCode = -1;

    //Diagnostics variables
    private boolean mDiagnosticIsServiceConnected = false;
    private boolean mDiagnosticServiceDisconnectedCalled = false;
    private boolean mDiagnosticServiceConnectedCalled = false;
    private boolean mInitializationParametersInvalid = false;

    //Product Details logic variables
    private boolean mQuerySkusComplete = false;
    /**
     * Filled by both SKU queries of the latest getItemSkus call.
     */
    private List<SkuDetails> mAvailableSkus = new ArrayList<SkuDetails>();

    /**
     * The constructor for the billing plugin
     *
     * @param gameObjectName     - name of receiver object
     * @param base64EncodedPublicKey - the public key to verify the signature
     * @param callbacks - callback names passed to BillingUtils
     */
    public GooglePlayBillingBridge(String gameObjectName, String base64EncodedPublicKey, String callbacks) {
        // Invalid parameters do not stop construction. They set a flag that makes
        // startServiceConnection return early and makes isReady report false.
        if (gameObjectName == null || gameObjectName.length() == 0) {
            mInitializationParametersInvalid = true;
        }

        // getContext returns the current Unity activity, which is null when none is present.
        if (getContext() == null) {
            mInitializationParametersInvalid = true;
        }

        Log.d(LOG_TAG, "Google Public key passed to constructor = " + base64EncodedPublicKey + ", callbacks = " + callbacks);

        mGameObjectName = gameObjectName;
        mPublicKey = base64EncodedPublicKey;
        mContext = getContext();
        // Fixed pool of POOL_SIZE threads, shared by every request this instance schedules. Idle
        // threads end, so a bridge that is no longer used keeps none alive.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        executor.allowCoreThreadTimeOut(true);
        mExecutor = executor;
        mBillingUtils = new BillingUtils(callbacks);

        // This runs after mContext is set, because getMetadata reads the package meta-data through
        // it. The listener below is built after it so that it receives the resolved key. The key
        // can still be null if the manifest has no such entry.
        if (isPublicKeyEmpty()) {
            Log.w(LOG_TAG, "GooglePublicKey is undefined. Fallbacking back to GOOGLE_PLAY_BASE_64_ENCODED_PUBLIC_KEY in androidmanifest.xml");
            mPublicKey = getMetadata("GOOGLE_PLAY_BASE_64_ENCODED_PUBLIC_KEY");

            Log.d(LOG_TAG, "Public key from android manifest = " + mPublicKey);
        }

        mGooglePlayBillingListener = new GooglePlayBillingListener(gameObjectName, mPublicKey, mBillingUtils);
        mBillingClient = BillingClient.newBuilder(mContext).setListener(mGooglePlayBillingListener).build();
    }

    /**
     * Starts the service connection
     */
    public void startServiceConnection() {
        if (mInitializationParametersInvalid) {
            Log.e(LOG_TAG, "Either gameObjectName is null or there is no activity present. startServiceConnection failed.");
            return;
        }

        // Calling this again on a connected client only repeats the initialization message.
        if (isReady()) {
            Log.i(LOG_TAG, "Service is already connected. Attempting to send sendInitilizationMessage()");
            sendInitilizationMessage();
            return;
        }

        //Making the connect asynchronously as it calls back into the provided listener upon completion of the setup
        //Setup steps:
        //1. Start connecting to Google Play by calling startConnection
        //2. When setup is complete, onBillingSetupFinished
        //3. If billing is available, call sendInitilizationMessage. If not call UnitySendErrorMessage with errorCode
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                Log.d(LOG_TAG, "Setup finished. Response code: " + billingResponseCode);

                // Set for any setup result, success or failure, for use in getDiagnostics.
                mDiagnosticServiceConnectedCalled = true;

                if (billingResponseCode == BillingResponse.OK) {
                    mDiagnosticIsServiceConnected = true;

                    Log.d(LOG_TAG, "Setup successful. Billing Response OK. Calling sendInitilizationMessage().");
                    sendInitilizationMessage();

                    // 10012 marks a connect that follows a disconnect or a destroy. The flag is
                    // cleared so that a later ordinary connect reports 10013.
                    if(mDiagnosticServiceDisconnectedCalled) {

                        UnityHelper.UnitySendLogMessage(mGameObjectName, mBillingUtils.OnIAPNativeLogCallback, LOG_TAG, 3, 10012, getDiagnostics());
                        mDiagnosticServiceDisconnectedCalled = false;
                    } else {
                        UnityHelper.UnitySendLogMessage(mGameObjectName, mBillingUtils.OnIAPNativeLogCallback, LOG_TAG, 3, 10013, getDiagnostics());
                    }
                } else {
                    //Send error...
                    UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPInitializationCallback, billingResponseCode);
                }

                // Stored for every result, OK or not, after the messages have been sent.
                mBillingClientResponseCode = billingResponseCode;
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only updates the diagnostics and sends 10011. The connection starts again only
                // through another startServiceConnection call.
                mDiagnosticIsServiceConnected = false;
                mDiagnosticServiceDisconnectedCalled = true;

                UnityHelper.UnitySendLogMessage(mGameObjectName, mBillingUtils.OnIAPNativeLogCallback, LOG_TAG, 3, 10011, getDiagnostics());
            }
        });
    }

    /**
     * Static, so the constructor can check for an activity before any field is set.
     */
    public static Context getContext() {
        return UnityPlayer.currentActivity;
    }


    /**
     * Called when the activity is destroyed.
     */
    public void destroy() {
        //Logging purposes
        Log.d(LOG_TAG, "Destroying the billing client.");

        // Set even when the client is not connected, so the next successful setup reports 10012
        // rather than 10013.
        mDiagnosticServiceDisconnectedCalled = true;

        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mDiagnosticIsServiceConnected = false;
        }
    }

    /**
     * Gets the SkuDetails for every productId specified in payload
     *
     * @param payload - productIds as a JSON array string
     */
    public void getItemSkus(final String payload) {
        Log.d(LOG_TAG, "getItemSkus:: payload = " + payload);

        // Only a null client is checked here. Readiness is checked later by executeServiceRequest.
        if (mBillingClient == null) {
            Log.d(LOG_TAG, "getItemSkus:: Billing client found to be null");

            UnityHelper.UnitySendErrorWithDiagnostics(mGameObjectName, mBillingUtils.OnIAPGetProductsCallback, 10010, getDiagnostics());
            return;
        }

        // A payload that does not parse as a JSON array throws inside this block. It is reported
        // on the products callback as a native exception.
        try {
            Log.d(LOG_TAG, "getItemSkus:: Inside try block");

            // Save product skuIds in a list.
            final List<String> productIdsList = new ArrayList<String>();

            // parse the payload into an array of productIds
            JSONArray productIdsJSONArray = new JSONArray(payload);

            // Add all product Ids to a list
            for (int i = 0; i < productIdsJSONArray.length(); i++) {
                Log.d(LOG_TAG, "getItemSkus:: current product id: " + productIdsJSONArray.getString(i));
                productIdsList.add(productIdsJSONArray.getString(i));
            }

            // send a null product list immediately if we have no product ids to check
            if (productIdsList.size() == 0) {
                // An empty array sends success with products set to null and skips both queries.
                // Neither the flag nor mAvailableSkus changes.
                Log.d(LOG_TAG, "getItemSkus: nothing to query");

                Map<String, Object> productIdsSkuDetailsJSONObjectMap = new HashMap<String, Object>();
                productIdsSkuDetailsJSONObjectMap.put("products", null);

                UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPGetProductsCallback, productIdsSkuDetailsJSONObjectMap);
                return;
            }

            // Cleared once, before either query is scheduled, so that both responses append to an
            // empty list. The flag is reset too, as a failed query of an earlier call leaves it set.
            mAvailableSkus.clear();
            mQuerySkusComplete = false;

            // Scheduling an async direct query to find item skus for INAPP products
            Runnable queryInAppRunnable =  new Runnable() {
                @Override
                public void run() {
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

                    // specify productIds to query
                    params.setSkusList(productIdsList).setType(BillingClient.SkuType.INAPP);

                    mBillingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                                // Process the result.
                                if (responseCode == BillingResponse.OK) {

                                    JSONArray skuDetailsJSONArray = new JSONArray();

                                    Log.d(LOG_TAG, "getItemSkus:: Response OK.");

                                    mAvailableSkus.addAll(skuDetailsList);
                                    for(SkuDetails currentSkuDetails : mAvailableSkus) {
                                        JSONObject currentSkuDetailsJson = BillingUtils.SkuDetailsToJSONObject(currentSkuDetails);

                                        Log.d(LOG_TAG, "getItemSkus: CurrentSkuDetails description =  " + currentSkuDetails.getDescription());
                                        if(currentSkuDetailsJson != null){
                                            skuDetailsJSONArray.put(currentSkuDetailsJson);
                                        }
                                    }

                                    Map<String, Object> productIdsSkuDetailsJSONObjectMap = new HashMap<String, Object>();
                                    productIdsSkuDetailsJSONObjectMap.put("products", skuDetailsJSONArray);

                                    Log.d(LOG_TAG, "INAPP items = " + skuDetailsList.toString());

                                    //Means that request 1 out of 2 have been done
                                    if(mQuerySkusComplete) {
                                        // The second of the two responses to arrive resets the
                                        // flag and sends the products message; the first only sets
                                        // it. Both queries run on the pool, so either may finish
                                        // first. The array is built from mAvailableSkus, so the
                                        // message carries the products of both responses.
                                        mQuerySkusComplete = false;

                                        Log.d(LOG_TAG, "getItemSkusquery::Inside queryInAppRequest. Request 2 out of 2. Available skus = " + mAvailableSkus.toString());
                                        UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPGetProductsCallback, productIdsSkuDetailsJSONObjectMap);
                                    } else {
                                        mQuerySkusComplete = true;
                                        Log.d(LOG_TAG, "getItemSkus:: Inside queryInAppRequet. Request 1 out of 2. Items for INAPP = " + skuDetailsList.toString());
                                    }
                                } else {
                                    Log.d(LOG_TAG, "getItemSkus:: Response not OK. responseCode = " + responseCode);
                                    UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPGetProductsCallback, responseCode);
                                }
                                }
                            });
                }
            };

            //Scheduling an async direct query to find item skus for SUBS products
            Runnable querySubsRunnable = new Runnable() {
                @Override
                public void run() {
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

                    // specify productIds to query
                    params.setSkusList(productIdsList).setType(BillingClient.SkuType.SUBS);

                    mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                            //Process result
                            if (responseCode == BillingResponse.OK) {

                                JSONArray skuDetailsJSONArray = new JSONArray();

                                Log.d(LOG_TAG, "getItemSkus:: Response OK.");

                                mAvailableSkus.addAll(skuDetailsList);
                                for(SkuDetails currentSkuDetails : mAvailableSkus) {
                                    JSONObject currentSkuDetailsJson = BillingUtils.SkuDetailsToJSONObject(currentSkuDetails);

                                    Log.d(LOG_TAG, "getItemSkus: CurrentSkuDetails description =  " + currentSkuDetails.getDescription());
                                    if(currentSkuDetailsJson != null){
                                        skuDetailsJSONArray.put(currentSkuDetailsJson);
                                    }
                                }

                                Map<String, Object> productIdsSkuDetailsJSONObjectMap = new HashMap<String, Object>();
                                productIdsSkuDetailsJSONObjectMap.put("products", skuDetailsJSONArray);

                                //Means that request 1 out of 2 have been done
                                if(mQuerySkusComplete) {
                                    Log.d(LOG_TAG, "getItemSkus:: Inside querySubsRequest. Request 2 out of 2 finished. Available skus = " + mAvailableSkus.toString());
                                    UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPGetProductsCallback, productIdsSkuDetailsJSONObjectMap);
                                } else {
                                    Log.d(LOG_TAG, "getStemSkus:: Inside querySubsRequest. Request 1 out of 2 finished. Items for SUBS = " + skuDetailsList.toString());
                                }

                                // The flag is toggled after the check instead of being set in each
                                // branch. The effect matches the INAPP side: true after the first
                                // response, false after the second.
                                mQuerySkusComplete = !mQuerySkusComplete;
                            } else {
                                Log.d(LOG_TAG, "getItemSkus:: Response not OK. responseCode = " + responseCode);
                                UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPGetProductsCallback, responseCode);
                            }
                        }
                    });
                }
            };

            //Execute callbacks
            executeServiceRequest(queryInAppRunnable);
            executeServiceRequest(querySubsRunnable);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "getItemSkus::Inside catch block. Exception code = Exception occurred during purchase", ex);

            UnityHelper.UnitySendNativeException(mGameObjectName, mBillingUtils.OnIAPGetProductsCallback, ex, getDiagnostics());
        }
    }

    /**
     * Purchases products (INAPP or SUBS). payload is a dictionary.
     *
     * @param payload - dictionary
     * @param itemType - INAPP or SUBS
     * @param oldSku - previous SKU
     */
    public void purchase(final String payload, final String itemType, final String oldSku) {
        // Checked before readiness. DEVELOPER_ERROR and a message go to the purchase callback.
        if (isPublicKeyEmpty()) {
            Log.d(LOG_TAG, "purchase:: Inside purchase. Public key is empty or null.");

            UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, BillingResponse.DEVELOPER_ERROR, "Google Public Key is either null or empty.");
            return;
        }

        Log.d(LOG_TAG, "purchase:: Intializing purchase flow.");

        //Check to make sure that billing client is initilized. We should not proceed if it is not initialized.
        if (!isReady()) {
            Log.d(LOG_TAG, "purchase:: Aborting purchase flow. Billing Client is null.");

            UnityHelper.UnitySendErrorWithDiagnostics(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, 10010, getDiagnostics());
            return;
        }

        // Parsing happens on a pool thread, so a bad payload or a missing product_id is reported
        // as a native exception on the purchase callback. Nothing is thrown to the caller.
        Runnable purchaseRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    //Get the string encoded product id
                    JSONObject skuDetailsJSONObject = new JSONObject(payload);
                    String productId = skuDetailsJSONObject.getString("product_id");

                    Log.d(LOG_TAG, "purchase:: Inside try block.");

                    Activity currentActivity = UnityPlayer.currentActivity;

                    //Construct SkuDetail object from productId string
                    Map<String, String> productSkuDetails = new HashMap<String, String>();
                    // The SkuDetails is built from a JSON object holding only productId and type,
                    // with itemType passed through unchanged.
                    productSkuDetails.put("productId", productId);
                    productSkuDetails.put("type", itemType);

                    String skuDetailsString = new JSONObject(productSkuDetails).toString();
                    SkuDetails skuDetails = new SkuDetails(skuDetailsString);

                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                                                           .setSkuDetails(skuDetails)
                                                                           .build();

                    // oldSku is applied only to SUBS purchases and only when it is non-empty. In
                    // every other case it is ignored, including INAPP purchases.
                    if (
                        //Upgrade and downgrade logic start
                        TextUtils.equals(itemType, BillingClient.SkuType.SUBS)
                        && !TextUtils.isEmpty(oldSku)
                    ) {
                       //Upgrade/downgrade subscription
                       billingFlowParams = BillingFlowParams.newBuilder()
                                                            .setSkuDetails(skuDetails)
                                                            .setOldSku(oldSku)
                                                            .build();
                    } //Upgrade and downgrade logic end

                    int purchaseItemResponseCode = mBillingClient.launchBillingFlow(currentActivity, billingFlowParams);

                    Log.d(LOG_TAG, "purchase:: Inside try block after launchBillingFlow. Response code = " + purchaseItemResponseCode);
                    // OK means only that the flow was launched. The purchase outcome arrives at
                    // mGooglePlayBillingListener, which was registered with setListener in the
                    // constructor.
                    if (purchaseItemResponseCode != BillingResponse.OK) {
                        //Send error message
                        UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, purchaseItemResponseCode);
                    }
                } catch (Exception ex) {
                    Log.d(LOG_TAG, "purchase:: Inside catch block");

                    //Send error message with exception
                    Log.e(LOG_TAG, "Exception occurred during purchase", ex);

                    UnityHelper.UnitySendNativeException(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, ex, getDiagnostics());
                }
            }
        };

        //Execute request
        executeServiceRequest(purchaseRunnable);
    }

    /**
     * Consumes finished transactions
     *
     * @param payload - JSON with the purchase token and the item type
     */
    public void consumeAsync(final String payload) {
        try {
            Log.d(LOG_TAG, "Consuming products with payload=" + payload);
            // The payload needs the string fields token and itemType. If either is missing, an
            // exception is thrown and reported on the finish-purchase callback.
            JSONObject data = new JSONObject(payload);
            final String token = data.getString("token");
            final String itemType = data.getString("itemType");

            //Subscriptions are not consumable, so this code should never be hit. Return a success.
            if(TextUtils.equals(itemType, BillingClient.SkuType.SUBS)) {
                // SUBS is answered before the readiness check, so it returns success with the
                // token even when the client is not connected.
                Log.d(LOG_TAG, "consumeAsync:: Item is of type SUBS. Returning success to c#.");

                Map<String, Object> productTokenMap = new HashMap<String, Object>();
                productTokenMap.put("token", token);

                UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPFinishPurchaseCallback, productTokenMap);
                return;
            }

            //If billing client is not initilized, abort consumption
            if(!isReady()) {
                UnityHelper.UnitySendErrorWithDiagnostics(mGameObjectName, mBillingUtils.OnIAPFinishPurchaseCallback, 10010, getDiagnostics());

                return;
            }

            //Make a call to GPI to consume the product
            Runnable consumeRunnable = new Runnable() {
                @Override
                public void run() {
                    // The consume result is delivered to mGooglePlayBillingListener, not back to
                    // this method.
                    mBillingClient.consumeAsync(token, mGooglePlayBillingListener);
                }
            };

            executeServiceRequest(consumeRunnable);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Exception occurred during purchase", ex);

            UnityHelper.UnitySendNativeException(mGameObjectName, mBillingUtils.OnIAPFinishPurchaseCallback, ex, getDiagnostics());
        }
    }

    /**
     * Gets the Purchases done within your app
     */
    public void getPurchases() {
        Runnable query = new Runnable() {
            @Override
            public void run() {
                PurchasesResult purchasesResult = getPurchasesResult();

                onQueryPurchasesFinished(purchasesResult);
            }
        };

        executeServiceRequest(query);
    }

    /**
     * Restores the Purchases done within your app
     */
    public void reclaim() {
        Runnable reclaim =
                new Runnable() {
                    @Override
                    public void run() {
                        PurchasesResult purchasesResult = getPurchasesResult();

                        Map<String, Object> responseData = new HashMap<String, Object>();
                        responseData.put("RESPONSE_CODE", purchasesResult.getResponseCode());

                        // Receipts are keyed by signature, with the original purchase JSON as the
                        // value. If two purchases share a signature, only the last one is kept.
                        Map<String, String> receiptMap = new HashMap<String, String>();
                        // A failed query has no purchases list, so it sends no receipts.
                        for(int i = 0; purchasesResult.getPurchasesList() != null && i < purchasesResult.getPurchasesList().size(); i++) {
                            receiptMap.put(purchasesResult.getPurchasesList().get(i).getSignature(), purchasesResult.getPurchasesList().get(i).getOriginalJson());
                        }

                        responseData.put("receipts", receiptMap);

                        // The response code and receipts are sent on both paths; only the callback
                        // message type differs.
                        if(purchasesResult.getResponseCode() == BillingResponse.OK)
                            UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPRestorePurchaseCallback, responseData);
                        else
                            UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPRestorePurchaseCallback, purchasesResult.getResponseCode(), responseData);
                    }
                };

        executeServiceRequest(reclaim);
    }

    //Helper method to execute callbacks
    protected void executeServiceRequest(Runnable runnable) {
        // When the client is not ready, the runnable is dropped: nothing runs and no message is
        // sent. getPurchases and reclaim reply only from inside their runnables, so they stay
        // silent in that case. Up to POOL_SIZE runnables can run at once.
        if (isReady()) {
            mExecutor.execute(runnable);
        }
    }

    //area helper methods

    /**
     * Checks if the public key has already been set in code or inherited from the android manifest file
     */
    private boolean isPublicKeyEmpty() {
        return (mPublicKey == null || mPublicKey.length() == 0);
    }

    /**
     * Gets the INAPP purchases, plus the subscription purchases when subscriptions are supported
     */
    private PurchasesResult getPurchasesResult() {
        PurchasesResult purchasesResult;

        // Both elapsed-time logs measure from this one start, so the second one shows the combined
        // time of the two queries.
        long time = System.currentTimeMillis();

        // The returned result keeps the INAPP response code. Subscription purchases are appended
        // into its list, and a SUBS failure is only logged, so callers see OK with INAPP purchases
        // alone. A failed INAPP query has no list, so callers see its error and no purchases.
        purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        Log.i(LOG_TAG, "getPurchaseResultForPurchases::Querying purchases elapsed time: "
                + (System.currentTimeMillis() - time)
                + "ms");

        // If there are subscriptions supported, we add subscription purchases to the result.
        if (areSubscriptionsSupported()) {
            PurchasesResult subscriptionResults = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
            Log.i(LOG_TAG, "getPurchaseResultForPurchases::Querying purchases and subscriptions elapsed time: "
                    + (System.currentTimeMillis() - time)
                    + "ms");
            Log.i(LOG_TAG, "getPurchaseResultForPurchases::Querying subscriptions result code: "
                    + subscriptionResults.getResponseCode());

            if (subscriptionResults.getResponseCode() == BillingResponse.OK) {
                // Adds to the INAPP result's own list in place; no new list is built.
                if (purchasesResult.getPurchasesList() != null) {
                    purchasesResult.getPurchasesList().addAll(subscriptionResults.getPurchasesList());
                }
            } else {
                Log.e(LOG_TAG, "getPurchaseResultForPurchases::Got an error response trying to query subscription purchases. Response code = "
                        + subscriptionResults.getResponseCode());
            }
        } else if (purchasesResult.getResponseCode() == BillingResponse.OK) {
            Log.i(LOG_TAG, "getPurchaseResultForPurchases::Skipped subscription purchases query since they are not supported");
        } else {
            Log.w(LOG_TAG, "getPurchaseResultForPurchases:: Got an error response code: " + purchasesResult.getResponseCode());
        }

        return purchasesResult;
    }

    /**
     * Checks that the billing client is not null, the service is connected and the initialization params are valid
     */
    protected boolean isReady() {
        // All three conditions must hold: a client exists, it is connected, and the constructor
        // parameters were valid. A false result also logs the diagnostics string.
        boolean ready = mBillingClient != null && mBillingClient.isReady() && !mInitializationParametersInvalid;

        if (!ready) {
            Log.w(LOG_TAG, getDiagnostics());
        }

        return ready;
    }

    /**
     * A non-OK result goes to the purchase callback with no_transaction set to true. An OK result
     * is passed to processPurchases with OK as its first argument.
     */
    private void onQueryPurchasesFinished(PurchasesResult result) {
        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        if (mBillingClient == null || result.getResponseCode() != BillingResponse.OK) {
            HashMap<String, Object> payload = new HashMap<String, Object>();
            payload.put("no_transaction", true);

            Log.w(LOG_TAG, "Billing client was null or result code (" + result.getResponseCode()
                    + ") was bad - quitting");

            UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, result.getResponseCode(), payload);
            return;
        }

        Log.d(LOG_TAG, "Query inventory was successful.");
        mGooglePlayBillingListener.processPurchases(BillingResponse.OK, result.getPurchasesList());
    }

    /**
     * Checks if subscriptions are supported.
     */
    public boolean areSubscriptionsSupported() {
        // Relies on mBillingClient being set, which the constructor always does.
        int responseCode = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);

        if (responseCode != BillingResponse.OK) {
            Log.w(LOG_TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
        }

        return responseCode == BillingResponse.OK;
    }

    private void sendInitilizationMessage() {
        // Reports 10003 when no client is ready. On success, the message carries a null payload.
        if (mBillingClient == null || !mBillingClient.isReady()){
            //send error message
            UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPInitializationCallback, 10003, "Billing is not supported.");
        } else {
            Log.d(LOG_TAG, "'INAPP' purchase is supported = " + true);

            UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPInitializationCallback, null);

        }
    }

    private String getDiagnostics() {
        // The subscription entry prints the isFeatureSupported response code, not a boolean, and
        // it queries the client each time the string is built.
        return "[onServiceConnected invoked: " + mDiagnosticServiceConnectedCalled + ", onServiceDisconnected invoked: " + mDiagnosticServiceDisconnectedCalled + ", serviceConnected: " + mDiagnosticIsServiceConnected + ", intializationParametersInvalid: " + mInitializationParametersInvalid + ", subscription supported check: " + ((mBillingClient ==null)? false: mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)) + ", Billing client is null: " + (mBillingClient == null) + ", Billing client is ready: " + ((mBillingClient == null) ? false : mBillingClient.isReady()) + "]";
    }

    private String getMetadata(String metadataTagName) {
        String value = null;
        try {
            ApplicationInfo applicationInfo = mContext
                    .getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);

            // Returns null when the package is not found, when the app has no meta-data bundle
            // (caught as a NullPointerException), or when the key is absent.
            value = applicationInfo.metaData.getString(metadataTagName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Failed to load meta-data, NameNotFound", e);
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, "Failed to load meta-data, NullPointer", e);
        }

        return value;
    }
}
