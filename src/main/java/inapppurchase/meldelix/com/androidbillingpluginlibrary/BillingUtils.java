package inapppurchase.meldelix.com.androidbillingpluginlibrary;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.SkuDetails;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the names of the Unity methods each billing result is sent to, and checks purchase
 * signatures.
 */
public class BillingUtils {
    private static final String LOG_TAG = "BillingUtils";

    public String OnIAPInitializationCallback;
    public String OnIAPGetProductsCallback;
    public String OnIAPPurchaseCallback;
    public String OnIAPFinishPurchaseCallback;
    public String OnIAPRestorePurchaseCallback;
    public String OnIAPNativeLogCallback;

    /**
     * @param callbacks - JSON object keyed by the six callback names, each holding the Unity
     *                  method to call. A name it lacks stays null.
     */
    public BillingUtils(String callbacks) {
        try {
            JSONObject json = new JSONObject(callbacks);
            OnIAPInitializationCallback = json.optString("OnIAPInitializationCallback", null);
            OnIAPGetProductsCallback = json.optString("OnIAPGetProductsCallback", null);
            OnIAPPurchaseCallback = json.optString("OnIAPPurchaseCallback", null);
            OnIAPFinishPurchaseCallback = json.optString("OnIAPFinishPurchaseCallback", null);
            OnIAPRestorePurchaseCallback = json.optString("OnIAPRestorePurchaseCallback", null);
            OnIAPNativeLogCallback = json.optString("OnIAPNativeLogCallback", null);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Callback names could not be read from: " + callbacks, e);
        }
    }

    /**
     * Checks that signature is the SHA1withRSA signature of signedData under the X.509 RSA public
     * key. The key and the signature are in Base64.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.w(LOG_TAG, "Purchase verification failed: missing data.");
            return false;
        }

        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));

            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            Log.w(LOG_TAG, "Purchase verification failed.", e);
            return false;
        }
    }

    /**
     * The product as the store described it, or null when its JSON does not parse.
     */
    public static JSONObject SkuDetailsToJSONObject(SkuDetails skuDetails) {
        try {
            return new JSONObject(skuDetails.getOriginalJson());
        } catch (JSONException e) {
            Log.w(LOG_TAG, "Product details are not valid JSON: " + skuDetails, e);
            return null;
        }
    }
}
