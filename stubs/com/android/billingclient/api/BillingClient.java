// Stand-in for the Play Billing library's client (its int response code form), which talks to a
// store that is not to be had here. The store holds a two-product catalogue and answers unpaid:
// nothing is owned unless a test gives it a purchase with setOwnedPurchase, and its queries answer
// OK unless a test sets another code with setQueryResponse. Listener callbacks are
// posted to the main looper, as the library delivers them on the UI thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BillingClient {
    public interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    /** The store's catalogue: product details as the store sends them, by product id. */
    private static final Map<String, String> CATALOGUE = new LinkedHashMap<String, String>();
    static {
        CATALOGUE.put("gems_100", "{\"productId\":\"gems_100\",\"type\":\"inapp\",\"price\":\"$0.99\","
                + "\"title\":\"100 Gems\",\"description\":\"A pouch of 100 gems\"}");
        CATALOGUE.put("vip_monthly", "{\"productId\":\"vip_monthly\",\"type\":\"subs\",\"price\":\"$4.99\","
                + "\"title\":\"VIP\",\"description\":\"Monthly VIP membership\"}");
    }

    private static volatile Purchase sOwnedPurchase;

    /** For tests alone: the purchase the store holds for the player, or null for none. */
    public static void setOwnedPurchase(Purchase purchase) {
        sOwnedPurchase = purchase;
    }

    private static final Map<String, Integer> sQueryResponses = new ConcurrentHashMap<String, Integer>();

    /** For tests alone: the code that queries of the type answer, with no list unless it is OK. */
    public static void setQueryResponse(String skuType, int responseCode) {
        sQueryResponses.put(skuType, responseCode);
    }

    private static int queryResponse(String skuType) {
        Integer responseCode = sQueryResponses.get(skuType);
        return responseCode == null ? BillingResponse.OK : responseCode;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    private final PurchasesUpdatedListener mPurchasesUpdatedListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mReady;

    private BillingClient(PurchasesUpdatedListener listener) {
        mPurchasesUpdatedListener = listener;
    }

    public void startConnection(final BillingClientStateListener listener) {
        mReady = true;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public boolean isReady() {
        return mReady;
    }

    public void endConnection() {
        mReady = false;
    }

    public int isFeatureSupported(String feature) {
        return FeatureType.SUBSCRIPTIONS.equals(feature) ? BillingResponse.OK : BillingResponse.FEATURE_NOT_SUPPORTED;
    }

    /** Answers the requested ids of the requested type that the catalogue holds. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final int responseCode = queryResponse(params.getSkuType());
        final List<SkuDetails> found = new ArrayList<SkuDetails>();
        for (String sku : params.getSkusList()) {
            SkuDetails details = catalogueEntry(sku);
            if (details != null && details.getType().equals(params.getSkuType())) {
                found.add(details);
            }
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(responseCode, responseCode == BillingResponse.OK ? found : null);
            }
        });
    }

    /** ITEM_UNAVAILABLE for a product outside the catalogue; else the flow's outcome follows. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String sku = params.getSkuDetails().getSku();
        if (catalogueEntry(sku) == null) {
            return BillingResponse.ITEM_UNAVAILABLE;
        }
        final Purchase owned = sOwnedPurchase;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (owned != null && owned.getSku().equals(sku)) {
                    mPurchasesUpdatedListener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(owned));
                } else {
                    mPurchasesUpdatedListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
                }
            }
        });
        return BillingResponse.OK;
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        Purchase owned = sOwnedPurchase;
        final int responseCode;
        if (owned != null && owned.getPurchaseToken().equals(purchaseToken)) {
            sOwnedPurchase = null;
            responseCode = BillingResponse.OK;
        } else {
            responseCode = BillingResponse.ITEM_NOT_OWNED;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(responseCode, purchaseToken);
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        int responseCode = queryResponse(skuType);
        if (responseCode != BillingResponse.OK) {
            return new Purchase.PurchasesResult(responseCode, null);
        }
        List<Purchase> purchases = new ArrayList<Purchase>();
        Purchase owned = sOwnedPurchase;
        if (owned != null) {
            SkuDetails details = catalogueEntry(owned.getSku());
            if (details != null && details.getType().equals(skuType)) {
                purchases.add(owned);
            }
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, purchases);
    }

    private static SkuDetails catalogueEntry(String sku) {
        String json = CATALOGUE.get(sku);
        try {
            return json == null ? null : new SkuDetails(json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
