/*
 * Drives the ads plug-in and the billing bridge the way a Unity game would, each step through
 * UnityHost, so the plug-in code runs on its own thread while this thread keeps the main looper
 * turning. The ads half starts the manager, loads and shows an interstitial and a rewarded ad,
 * then reads the credit hash that OnCreditReceived carried and uses it to validate the credit
 * before showing a banner and loading custom content. The billing half connects, queries products,
 * buys, restores and destroys, waiting for each reply method in turn. It ends by printing every
 * message logged for Unity.
 */
package com.meldelix.example;

import android.app.Activity;
import android.util.Base64;

import com.meldelix.sdk.mobileads.BannerView;
import com.meldelix.sdk.mobileads.InterstitialAd;
import com.meldelix.sdk.mobileads.RewardedAd;
import com.meldelix.sdk.mobileads.auth.AnonymousAuthorizationProvider;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.unity.UnityHelper;
import com.meldelix.sdk.mobileads.unity.UnityTargetingContext;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import inapppurchase.meldelix.com.androidbillingpluginlibrary.GooglePlayBillingBridge;

import java.security.KeyPairGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays a Unity game's part against the plug-in, under Robolectric, and prints every
 * message the plug-in sends back to Unity. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void playUnitysPart() throws Exception {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // The activity is built through its whole lifecycle and stored as
        // UnityPlayer.currentActivity before any plug-in call is made.
        UnityPlayer.currentActivity = activity;

        // Ads: start, an interstitial, a rewarded ad and its credit, a banner, custom content.
        UnityHost.run(() -> {
            UnityTargetingContext targeting = new UnityTargetingContext();
            // The player id is held on the targeting before start, so start hands it over with
            // everything else it holds.
            targeting.setPlayerId("player-1");
            UnityHelper.start(activity, new AnonymousAuthorizationProvider(), "staging", 1, targeting,
                    new ClientConfigOptions(), "2022.3");

            InterstitialAd interstitial = UnityHelper.createInterstitialAd(activity, "level_end");
            UnityHelper.precacheInterstitialAd(interstitial);
            UnityHelper.showInterstitialAd(interstitial);

            RewardedAd rewarded = UnityHelper.createRewardedAd(activity, "extra_life");
            UnityHelper.precacheRewardedAd(rewarded);
            // Showing the rewarded ad is what produces the OnCreditReceived message that is read
            // after this block.
            UnityHelper.showRewardedAd(rewarded, activity);
        });
        // The hash can only be read once the first block has returned and its messages are logged,
        // which is why the ads steps are split into two runs. get(0) throws if no credit message
        // arrived.
        int creditHash = Integer.parseInt(UnityHost.payloads("OnCreditReceived").get(0));
        UnityHost.run(() -> {
            // getCreditFromMap turns the hash back into the credit object that
            // UnityAdsDelegate.onCreditReceived stored in sCreditMap.
            UnityHelper.validateCredit(activity, UnityHelper.getCreditFromMap(creditHash));

            BannerView banner = UnityHelper.createBannerView(activity, "footer", 320, 50);
            // The banner gets a frame before it is shown, because UnityHelperTest checks that
            // showBannerAd leaves an unframed banner detached and invisible.
            UnityHelper.setFrame(activity, banner, 0, 0, 320, 50);
            UnityHelper.showBannerAd(banner);

            UnityHelper.loadCustomContent(activity, UnityHelper.createCustomContentLoader(), "store_offer");
        });

        // Billing: the game passes its public key; the store answers unpaid.
        String publicKey = Base64.encodeToString(
                KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        // A freshly generated RSA key supplies a well-formed X.509 public key; NO_WRAP keeps its
        // Base64 on one line. The bridge is built on the Unity thread like every other call, and
        // BILLING_CALLBACKS names the reply methods awaited below.
        GooglePlayBillingBridge billing =
                UnityHost.call(() -> new GooglePlayBillingBridge("BillingObject", publicKey, UnityHost.BILLING_CALLBACKS));
        UnityHost.run(billing::startServiceConnection);
        // Each wait runs the main looper for up to five seconds, until one payload has reached the
        // named method. On timeout it returns quietly, so a missing reply shows up only in the
        // printed output.
        UnityHost.awaitPayloads("OnIAPInitialization", 1);
        UnityHost.run(() -> billing.getItemSkus("[\"gems_100\",\"vip_monthly\"]"));
        UnityHost.awaitPayloads("OnIAPGetProducts", 1);
        UnityHost.run(() -> billing.purchase("{\"product_id\":\"gems_100\"}", "inapp", null));
        UnityHost.awaitPayloads("OnIAPPurchase", 1);
        // getPurchases has no awaited reply. The next wait is for the restore reply that reclaim
        // triggers.
        UnityHost.run(billing::getPurchases);
        UnityHost.run(billing::reclaim);
        UnityHost.awaitPayloads("OnIAPRestorePurchase", 1);
        UnityHost.run(billing::destroy);

        // Each line reads "gameObject method payload", taken from the lines logged under the
        // UnityPlayer tag.
        for (String message : UnityHost.messages()) {
            System.out.println("UnitySendMessage " + message);
        }
    }
}
