// Stand-in for the Play Billing library's purchase flow parameters.
package com.android.billingclient.api;

import android.util.Log;

public class BillingFlowParams {
    private SkuDetails mSkuDetails;

    public static Builder newBuilder() {
        return new Builder();
    }

    public SkuDetails getSkuDetails() {
        return mSkuDetails;
    }

    public static class Builder {
        private final BillingFlowParams mParams = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            mParams.mSkuDetails = skuDetails;
            return this;
        }

        /** The subscription this purchase replaces; the stand-in store only logs it. */
        public Builder setOldSku(String oldSku) {
            Log.i("BillingFlowParams", "setOldSku " + oldSku);
            return this;
        }

        public BillingFlowParams build() {
            return mParams;
        }
    }
}
