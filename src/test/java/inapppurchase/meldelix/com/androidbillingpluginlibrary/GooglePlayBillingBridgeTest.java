/*
 * Exercises GooglePlayBillingBridge under Robolectric against a local BillingClient with a
 * two-product catalogue, and checks the JSON payloads the bridge sends to named Unity callbacks
 * such as OnIAPPurchase and OnIAPGetProducts. Each test builds a bridge through UnityHost,
 * connects it, drives one bridge method, and then waits for the n-th payload of a callback, so an
 * index counts every message that callback got in the test. The owned purchase and per-type query
 * codes live in static fields of BillingClient and every bridge shares them, so setUp resets them
 * and a test can change them between calls. Purchases are signed with a class-wide RSA key, so the
 * bridge's signature check can be made to pass or fail.
 */
package inapppurchase.meldelix.com.androidbillingpluginlibrary;

import static com.meldelix.example.UnityHost.BILLING_CALLBACKS;
import static com.meldelix.example.UnityHost.awaitPayloads;
import static com.meldelix.example.UnityHost.call;
import static com.meldelix.example.UnityHost.idle;
import static com.meldelix.example.UnityHost.logs;
import static com.meldelix.example.UnityHost.messages;
import static com.meldelix.example.UnityHost.payloads;
import static com.meldelix.example.UnityHost.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs under Robolectric so that the Activity, package manager, Base64 and main looper used here
 * exist in a JVM test.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingBridgeTest {
    /**
     * Name of the Unity game object the bridge addresses; an empty name makes
     * startServiceConnection send nothing, as the second test checks.
     */
    private static final String OBJECT = "BillingObject";
    /**
     * Signs every purchase made by ownPurchase; its public key is what a bridge needs for
     * verification to pass.
     */
    private static KeyPair storeKeys;
    /**
     * A second pair whose public key never matches the store's signatures, used to make
     * verification fail with code 10004.
     */
    private static KeyPair otherKeys;
    private Activity activity;

    @BeforeClass
    public static void makeKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // Both pairs are made once for the whole class, so every test's purchases are signed with
        // the same store key.
        generator.initialize(1024);
        storeKeys = generator.generateKeyPair();
        otherKeys = generator.generateKeyPair();
    }

    @Before
    public void setUp() {
        // A fresh, fully set-up activity per test, published as UnityPlayer.currentActivity;
        // setting that to null is what makes connect do nothing in the second test.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // BillingClient keeps the owned purchase and the query codes in static fields, so without
        // this reset a purchase or ERROR code set by one test would leak into the next.
        BillingClient.setOwnedPurchase(null);
        BillingClient.setQueryResponse(BillingClient.SkuType.INAPP, BillingClient.BillingResponse.OK);
        BillingClient.setQueryResponse(BillingClient.SkuType.SUBS, BillingClient.BillingResponse.OK);
    }

    private static String publicKey(KeyPair keys) {
        // The X.509 form of the RSA public key in Base64 with no line breaks, the text given to a
        // bridge as its key or put into meta-data.
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /** A purchase of the product as the store signs it with its private key. */
    private static Purchase ownPurchase(String productId) throws Exception {
        // Built by hand so the signed bytes are known exactly; the token is "token-" plus the
        // product id, e.g. gems_100 gives token-gems_100, which the consume test relies on.
        String json = "{\"orderId\":\"GPA.1\",\"productId\":\"" + productId + "\",\"purchaseToken\":\"token-" + productId + "\"}";
        // SHA1withRSA over the UTF-8 bytes of this exact string; verification can only succeed if
        // getOriginalJson hands back the same text unaltered.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(storeKeys.getPrivate());
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        Purchase purchase = new Purchase(json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
        // Also makes it the store's one owned purchase, replacing any earlier one; a successful
        // consume clears it again.
        BillingClient.setOwnedPurchase(purchase);
        return purchase;
    }

    private static GooglePlayBillingBridge bridge(String objectName, String key) throws Exception {
        // Constructed inside UnityHost.call, which returns the bridge to the test.
        return call(() -> new GooglePlayBillingBridge(objectName, key, BILLING_CALLBACKS));
    }

    private static GooglePlayBillingBridge connected(String key) throws Exception {
        GooglePlayBillingBridge bridge = bridge(OBJECT, key);
        run(bridge::startServiceConnection);
        // Waits for at least one OnIAPInitialization payload in the test, not one per bridge, so a
        // second connected bridge returns as soon as the first one's message exists.
        awaitPayloads("OnIAPInitialization", 1);
        return bridge;
    }

    /** The count-th message to the Unity method, waited for. */
    private static JSONObject message(String method, int count) throws Exception {
        // Count is 1-based: count 2 reads the second payload the callback got in this test; the
        // assertion prints every payload when too few arrived.
        List<String> payloads = awaitPayloads(method, count);
        assertTrue(method + " got " + payloads, payloads.size() >= count);
        return new JSONObject(payloads.get(count - 1));
    }

    @Test
    public void connectReportsInitializationThen10013AndAfterDestroy10012() throws Exception {
        GooglePlayBillingBridge bridge = connected(publicKey(storeKeys));
        assertEquals("success", message("OnIAPInitialization", 1).getString("status"));
        assertEquals(10013, message("OnIAPNativeLog", 1).getInt("code"));

        run(bridge::destroy);
        run(bridge::startServiceConnection);
        assertEquals(10012, message("OnIAPNativeLog", 2).getInt("code"));

        run(bridge::startServiceConnection);
        assertEquals("success", message("OnIAPInitialization", 3).getString("status"));
        assertEquals(2, payloads("OnIAPNativeLog").size());
    }

    @Test
    public void noActivityOrNoGameObjectMakesConnectDoNothing() throws Exception {
        // An empty game object name; together with the null activity below, neither bridge may
        // send any message.
        GooglePlayBillingBridge unnamed = bridge("", publicKey(storeKeys));
        run(unnamed::startServiceConnection);
        UnityPlayer.currentActivity = null;
        GooglePlayBillingBridge noActivity = bridge(OBJECT, publicKey(storeKeys));
        run(noActivity::startServiceConnection);
        assertEquals(0, messages().size());
    }

    @Test
    public void keyComesFromTheAppsMetaDataWhenNoneIsGiven() throws Exception {
        // With no key passed and none in the app's meta-data, a purchase fails with
        // DEVELOPER_ERROR and the message text below.
        GooglePlayBillingBridge keyless = connected("");
        run(() -> keyless.purchase("{\"product_id\":\"gems_100\"}", BillingClient.SkuType.INAPP, null));
        JSONObject error = message("OnIAPPurchase", 1);
        assertEquals(BillingClient.BillingResponse.DEVELOPER_ERROR, error.getInt("code"));
        assertEquals("Google Public Key is either null or empty.", error.getString("data"));

        // Puts the key into the app's meta-data through Robolectric's package manager shadow,
        // under the name read when a bridge is given a null key.
        Bundle metaData = new Bundle();
        metaData.putString("GOOGLE_PLAY_BASE_64_ENCODED_PUBLIC_KEY", publicKey(storeKeys));
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = metaData;
        Purchase purchase = ownPurchase("gems_100");
        GooglePlayBillingBridge bridge = connected(null);
        run(bridge::getPurchases);
        // Index 2 because the keyless bridge's error was the first OnIAPPurchase payload; a
        // matching signature shows the meta-data key verified the purchase.
        assertEquals(purchase.getSignature(), message("OnIAPPurchase", 2).getJSONObject("data").getString("INAPP_DATA_SIGNATURE"));
    }

    @Test
    public void purchaseBeforeConnectingGives10010OnThePurchaseCallback() throws Exception {
        GooglePlayBillingBridge bridge = bridge(OBJECT, publicKey(storeKeys));
        // A purchase without a connection answers 10010 on the purchase callback and never reaches
        // a product query.
        run(() -> bridge.purchase("{\"product_id\":\"gems_100\"}", BillingClient.SkuType.INAPP, null));
        assertEquals(10010, message("OnIAPPurchase", 1).getInt("code"));
        assertTrue(payloads("OnIAPGetProducts").isEmpty());
    }

    @Test
    public void getItemSkusSendsTheProductsOfBothQueries() throws Exception {
        GooglePlayBillingBridge bridge = connected(publicKey(storeKeys));
        // Both types are queried: the catalogue gives gems_100 as inapp and vip_monthly as subs,
        // while unknown is in neither, so two ids come back in one merged message.
        run(() -> bridge.getItemSkus("[\"gems_100\",\"vip_monthly\",\"unknown\"]"));
        JSONArray products = message("OnIAPGetProducts", 1).getJSONObject("data").getJSONArray("products");
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < products.length(); i++) {
            ids.add(products.getJSONObject(i).getString("productId"));
        }
        assertEquals(Set.of("gems_100", "vip_monthly"), ids);
        assertEquals(1, payloads("OnIAPGetProducts").size());
    }

    @Test
    public void aFailedProductQueryIsReportedAndTheNextListIsWhole() throws Exception {
        GooglePlayBillingBridge bridge = connected(publicKey(storeKeys));
        // Only the subs query fails; its ERROR code is what Unity receives.
        BillingClient.setQueryResponse(BillingClient.SkuType.SUBS, BillingClient.BillingResponse.ERROR);
        run(() -> bridge.getItemSkus("[\"gems_100\",\"vip_monthly\"]"));
        assertEquals(BillingClient.BillingResponse.ERROR, message("OnIAPGetProducts", 1).getInt("code"));
        // Idles the looper, at most 1000 times, until the bridge logs its INAPP items, so the
        // inapp half of the failed request has finished before the next request starts.
        for (int i = 0; i < 1000 && !String.join("\n", logs("GooglePlayBilling")).contains("INAPP items"); i++) {
            idle();
        }

        BillingClient.setQueryResponse(BillingClient.SkuType.SUBS, BillingClient.BillingResponse.OK);
        run(() -> bridge.getItemSkus("[\"gems_100\",\"vip_monthly\"]"));
        // With SUBS answering OK again, the second list holds both products, so the earlier
        // failure left nothing that shortens it.
        assertEquals(2, message("OnIAPGetProducts", 2).getJSONObject("data").getJSONArray("products").length());
    }

    @Test
    public void emptyProductListGivesNullProductsAndBadJsonAnException() throws Exception {
        GooglePlayBillingBridge bridge = connected(publicKey(storeKeys));
        // Sent in this order, so payload 1 answers the empty list and payload 2 the text that is
        // not a JSON array.
        run(() -> bridge.getItemSkus("[]"));
        run(() -> bridge.getItemSkus("gems_100"));
        // isNull holds for a missing key as well as a JSON null, so this accepts either.
        assertTrue(message("OnIAPGetProducts", 1).getJSONObject("data").isNull("products"));
        JSONObject error = message("OnIAPGetProducts", 2);
        assertEquals("error", error.getString("status"));
        assertTrue(error.getString("exception").contains("JSONException"));
    }

    @Test
    public void unpaidPurchaseReachesUnityAsTheStoresCode() throws Exception {
        GooglePlayBillingBridge bridge = connected(publicKey(storeKeys));
        run(() -> bridge.purchase("{\"product_id\":\"gems_100\"}", BillingClient.SkuType.INAPP, null));
        // With nothing owned the store answers USER_CANCELED, and that code passes to Unity as it
        // is.
        assertEquals(BillingClient.BillingResponse.USER_CANCELED, message("OnIAPPurchase", 1).getInt("code"));
        run(() -> bridge.purchase("{\"product_id\":\"unknown\"}", BillingClient.SkuType.INAPP, null));
        // launchBillingFlow returns ITEM_UNAVAILABLE at once for a product outside the catalogue.
        assertEquals(BillingClient.BillingResponse.ITEM_UNAVAILABLE, message("OnIAPPurchase", 2).getInt("code"));
        run(() -> bridge.purchase("{}", BillingClient.SkuType.INAPP, null));
        // JSON without product_id gives an error whose exception text names the missing field.
        assertTrue(message("OnIAPPurchase", 3).getString("exception").contains("product_id"));
    }

    @Test
    public void ownedPurchaseIsVerifiedAgainstTheKey() throws Exception {
        // Owned before connecting, so the purchase flow answers OK with this signed purchase.
        Purchase purchase = ownPurchase("gems_100");
        GooglePlayBillingBridge bridge = connected(publicKey(storeKeys));
        run(() -> bridge.purchase("{\"product_id\":\"gems_100\"}", BillingClient.SkuType.INAPP, null));
        JSONObject verified = message("OnIAPPurchase", 1);
        assertEquals("success", verified.getString("status"));
        assertEquals(purchase.getOriginalJson(), verified.getJSONObject("data").getString("INAPP_PURCHASE_DATA"));
        assertEquals(purchase.getSignature(), verified.getJSONObject("data").getString("INAPP_DATA_SIGNATURE"));

        GooglePlayBillingBridge otherKey = connected(publicKey(otherKeys));
        run(() -> otherKey.purchase("{\"product_id\":\"gems_100\"}", BillingClient.SkuType.INAPP, null));
        // The same signed purchase, still owned since nothing consumed it, fails against the other
        // key with 10004.
        assertEquals(10004, message("OnIAPPurchase", 2).getInt("code"));
    }

    @Test
    public void oldSkuReplacesOnlyASubscription() throws Exception {
        GooglePlayBillingBridge bridge = connected(publicKey(storeKeys));
        run(() -> bridge.purchase("{\"product_id\":\"gems_100\"}", BillingClient.SkuType.INAPP, "gems_50"));
        run(() -> bridge.purchase("{\"product_id\":\"vip_monthly\"}", BillingClient.SkuType.SUBS, "vip_weekly"));
        // Waiting for both purchase answers means both flows were built before the log is read;
        // only the subscription's old SKU reached setOldSku, which logs it.
        awaitPayloads("OnIAPPurchase", 2);
        assertEquals(Arrays.asList("setOldSku vip_weekly"), logs("BillingFlowParams"));
    }

    @Test
    public void consumeFinishesAnOwnedPurchaseAndAnswersSubsAtOnce() throws Exception {
        GooglePlayBillingBridge unconnected = bridge(OBJECT, publicKey(storeKeys));
        // Called directly on an unconnected bridge: a subs item is answered at once with its
        // token, while an inapp item needs the store and gets 10010.
        unconnected.consumeAsync("{\"token\":\"token-vip\",\"itemType\":\"subs\"}");
        assertEquals("token-vip", message("OnIAPFinishPurchase", 1).getJSONObject("data").getString("token"));
        unconnected.consumeAsync("{\"token\":\"token-gems_100\",\"itemType\":\"inapp\"}");
        assertEquals(10010, message("OnIAPFinishPurchase", 2).getInt("code"));

        ownPurchase("gems_100");
        GooglePlayBillingBridge bridge = connected(publicKey(storeKeys));
        // The token matches the owned purchase, so the store consumes it and clears it.
        run(() -> bridge.consumeAsync("{\"token\":\"token-gems_100\",\"itemType\":\"inapp\"}"));
        JSONObject consumed = message("OnIAPFinishPurchase", 3);
        assertEquals("success", consumed.getString("status"));
        assertEquals("token-gems_100", consumed.getJSONObject("data").getString("token"));

        run(() -> bridge.consumeAsync("{\"token\":\"token-gems_100\",\"itemType\":\"inapp\"}"));
        // The owned purchase is gone, so the same token now gets ITEM_NOT_OWNED.
        assertEquals(BillingClient.BillingResponse.ITEM_NOT_OWNED, message("OnIAPFinishPurchase", 4).getInt("code"));
        run(() -> bridge.consumeAsync("{\"token\":\"token-gems_100\"}"));
        // Without itemType the error's exception text names that field.
        assertTrue(message("OnIAPFinishPurchase", 5).getString("exception").contains("itemType"));
    }

    @Test
    public void getPurchasesSendsEachVerifiedPurchaseOfEitherType() throws Exception {
        // vip_monthly is a subs product, so only the SUBS query returns it; its arrival shows the
        // subs query is made too.
        ownPurchase("vip_monthly");
        GooglePlayBillingBridge bridge = connected(publicKey(storeKeys));
        run(bridge::getPurchases);
        JSONObject data = message("OnIAPPurchase", 1).getJSONObject("data");
        assertEquals(BillingClient.BillingResponse.OK, data.getInt("RESPONSE_CODE"));
        assertTrue(data.getString("INAPP_PURCHASE_DATA").contains("vip_monthly"));
    }

    @Test
    public void reclaimSendsTheReceiptsKeyedBySignature() throws Exception {
        Purchase purchase = ownPurchase("gems_100");
        GooglePlayBillingBridge bridge = connected(publicKey(storeKeys));
        run(bridge::reclaim);
        // Receipts map each purchase's signature to its original JSON; one owned purchase gives
        // exactly one entry.
        JSONObject receipts = message("OnIAPRestorePurchase", 1).getJSONObject("data").getJSONObject("receipts");
        assertEquals(1, receipts.length());
        assertEquals(purchase.getOriginalJson(), receipts.getString(purchase.getSignature()));
    }

    @Test
    public void failedPurchaseQueriesAreReportedToOwnedPurchasesAndRestore() throws Exception {
        GooglePlayBillingBridge bridge = connected(publicKey(storeKeys));
        // With INAPP failing, getPurchases reports ERROR and marks the payload no_transaction.
        BillingClient.setQueryResponse(BillingClient.SkuType.INAPP, BillingClient.BillingResponse.ERROR);
        run(bridge::getPurchases);
        JSONObject owned = message("OnIAPPurchase", 1);
        assertEquals(BillingClient.BillingResponse.ERROR, owned.getInt("code"));
        assertTrue(owned.getJSONObject("data").getBoolean("no_transaction"));

        // INAPP is still ERROR, so both queries now fail and restore sends ERROR with an empty
        // receipts object.
        BillingClient.setQueryResponse(BillingClient.SkuType.SUBS, BillingClient.BillingResponse.ERROR);
        run(bridge::reclaim);
        JSONObject restore = message("OnIAPRestorePurchase", 1);
        assertEquals(BillingClient.BillingResponse.ERROR, restore.getInt("code"));
        assertEquals(0, restore.getJSONObject("data").getJSONObject("receipts").length());
    }

    @Test
    public void subscriptionsAreSupported() throws Exception {
        // The store answers OK for the subscriptions feature, so a connected bridge reports
        // support.
        assertTrue(connected(publicKey(storeKeys)).areSubscriptionsSupported());
    }
}
