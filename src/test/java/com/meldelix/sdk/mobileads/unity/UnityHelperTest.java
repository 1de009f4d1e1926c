/*
 * Checks the ads bridge UnityHelper in this package from the Unity side under Robolectric. Calls
 * that touch views or the manager go through UnityHost.run or call, so they run on a separate
 * thread while the test thread drains the main looper. Results are read back only from logs: the
 * UnitySendMessage lines, which payloads filters by method, and the lines written under tags such
 * as the manager's, BannerView and CustomContent. setUp builds a fresh activity for every test.
 * Tests that assert what start logs first clear the manager's static started flag by reflection.
 */
package com.meldelix.sdk.mobileads.unity;

import static com.meldelix.example.UnityHost.call;
import static com.meldelix.example.UnityHost.logs;
import static com.meldelix.example.UnityHost.payloads;
import static com.meldelix.example.UnityHost.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.meldelix.sdk.mobileads.BannerView;
import com.meldelix.sdk.mobileads.InterstitialAd;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.PrestitialAd;
import com.meldelix.sdk.mobileads.RewardedAd;
import com.meldelix.sdk.mobileads.auth.AnonymousAuthorizationProvider;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.customcontent.CustomContent;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.util.ZadeAppLoadId;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityHelperTest {
    private Activity activity;

    @Before
    public void setUp() {
        // Every test gets a newly created activity, stored as UnityPlayer.currentActivity before
        // anything is started.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    private void start(UnityTargetingContext targeting) throws Exception {
        // Always starts with environment production, the number 7 and version 2022.3, which is why
        // the manager's line is asserted as "start production 7 2022.3".
        run(() -> UnityHelper.start(activity, new AnonymousAuthorizationProvider(), "production", 7, targeting,
                new ClientConfigOptions(), "2022.3"));
    }

    /** The stand-in manager's state outlives a test; this makes it unstarted again. */
    private static void stopManager() throws Exception {
        // setBoolean takes a null target because the field is static. getDeclaredField throws
        // NoSuchFieldException if the field is ever renamed, which fails every test that calls
        // this.
        Field started = MeldelixAdsManager.class.getDeclaredField("sStarted");
        started.setAccessible(true);
        started.setBoolean(null, false);
    }

    @Test
    public void startStartsTheManagerAndHandsItTheHeldTargeting() throws Exception {
        stopManager();
        UnityTargetingContext targeting = new UnityTargetingContext();
        targeting.setPlayerId("p1");
        targeting.setUserAuthInfo("sn", "zid", "token");
        targeting.addGlobalTargetingParameter("level", "3");
        // The empty check shows nothing had reached the manager yet, so every line asserted below
        // comes from start passing on the held targeting.
        assertTrue(logs("MeldelixAdsManager").isEmpty());

        start(targeting);

        assertTrue(UnityHelper.isStarted());
        assertEquals(MeldelixAdsManager.version(), UnityHelper.version());
        assertTrue(logs("MeldelixAdsManager").containsAll(Arrays.asList("start production 7 2022.3", "playerId=p1",
                "userAuthInfo=sn,zid,token", "addGlobalTargetingParameter level=3")));
    }

    @Test
    public void startWithoutAnEnvironmentSetsNothingUp() throws Exception {
        stopManager();
        // A null environment must leave isStarted false.
        run(() -> UnityHelper.start(activity, new AnonymousAuthorizationProvider(), null, 7,
                new UnityTargetingContext(), new ClientConfigOptions(), "2022.3"));
        assertFalse(UnityHelper.isStarted());
    }

    @Test
    public void heldTargetingKeepsOnlyWhatIsLeftAtStart() throws Exception {
        stopManager();
        UnityTargetingContext targeting = new UnityTargetingContext();
        targeting.setGwfId("gwf");
        targeting.setUserAuthInfo("sn", "zid", "token");
        // A second setUserAuthInfo with null id and token, made before start, must leave no
        // userAuthInfo line at all; the loop below checks this. After start the same call is
        // forwarded instead, as the next test shows.
        targeting.setUserAuthInfo("sn", null, null);
        targeting.addGlobalTargetingParameter("gone", "x");
        targeting.addGlobalTargetingParameter("kept", "old");
        // Only the final held state reaches the manager. The removed key "gone" is never sent, the
        // re-added key "kept" sends only "new", and the null key is added to show it does not
        // disturb the rest.
        targeting.removeGlobalTargetingParameter("gone");
        targeting.addGlobalTargetingParameter("kept", "new");
        targeting.addGlobalTargetingParameter(null, "x");

        start(targeting);

        List<String> managerLogs = logs("MeldelixAdsManager");
        assertTrue(managerLogs.containsAll(Arrays.asList("gwfId=gwf", "addGlobalTargetingParameter kept=new")));
        // Every manager line is scanned, because a dropped value could turn up in any of them.
        for (String line : managerLogs) {
            assertFalse(line, line.startsWith("userAuthInfo") || line.contains("gone") || line.contains("=old"));
        }

        UnityTargetingContext cleared = new UnityTargetingContext();
        // The flag is cleared again so the second start also hands over its held targeting.
        // removeAllGlobalTargetingParameters before start drops the held level parameter but keeps
        // facebookId.
        stopManager();
        cleared.setFacebookId("fb");
        cleared.addGlobalTargetingParameter("level", "3");
        cleared.removeAllGlobalTargetingParameters();
        start(cleared);
        assertTrue(logs("MeldelixAdsManager").contains("facebookId=fb"));
        assertFalse(logs("MeldelixAdsManager").contains("addGlobalTargetingParameter level=3"));
    }

    @Test
    public void targetingAfterStartGoesStraightToTheManager() throws Exception {
        UnityTargetingContext targeting = new UnityTargetingContext();
        start(targeting);
        // Once start has run, each targeting call is forwarded at once, so even the null-filled
        // auth info logs as "userAuthInfo=sn,null,null", and add, remove and removeAll each log
        // their own line.
        targeting.setZLiveToken("zt");
        targeting.setUserAuthInfo("sn", null, null);
        targeting.addGlobalTargetingParameter("level", "4");
        targeting.removeGlobalTargetingParameter("level");
        targeting.removeAllGlobalTargetingParameters();

        assertTrue(logs("MeldelixAdsManager").containsAll(Arrays.asList("zLiveToken=zt", "userAuthInfo=sn,null,null",
                "addGlobalTargetingParameter level=4", "removeGlobalTargetingParameter level",
                "removeAllGlobalTargetingParameters")));
    }

    @Test
    public void startStandInAdLoadHandsOnTheStartsDelegate() throws Exception {
        start(new UnityTargetingContext());
        run(() -> UnityHelper.startStandInAdLoad(activity));
        // The delegate handed on is the one start stored in UnityHelper.adsDelegate. The log line
        // is compared through that object's toString.
        assertTrue(logs("MeldelixAdsManager").contains("startStandInAdLoad " + UnityHelper.adsDelegate));
    }

    @Test
    public void pauseAndResume() throws Exception {
        start(new UnityTargetingContext());
        run(UnityHelper::pause);
        assertTrue(UnityHelper.isPaused());
        run(UnityHelper::resume);
        assertFalse(UnityHelper.isPaused());
    }

    @Test
    public void setEnvironmentPicksTheAdEnginePluginName() {
        // Only staging gives "adEngine-staging"; production and qa both give plain "adEngine".
        // These calls need neither start nor UnityHost.
        UnityHelper.setEnvironment("staging");
        UnityHelper.setEnvironment("production");
        UnityHelper.setEnvironment("qa");
        assertEquals(Arrays.asList("setPluginName adEngine-staging", "setPluginName adEngine", "setPluginName adEngine"),
                logs("AdEngineMethodCall"));
    }

    @Test
    public void bannerIsWrappedPlacedShownHiddenAndDestroyed() throws Exception {
        start(new UnityTargetingContext());
        // createBannerView sends OnBannerAdLoaded with the banner's hashCode straight away. The
        // banner stays INVISIBLE until it is framed and shown.
        BannerView banner = call(() -> UnityHelper.createBannerView(activity, "footer", 320, 50));
        assertEquals(Arrays.asList(String.valueOf(banner.hashCode())), payloads("OnBannerAdLoaded"));
        assertEquals(View.INVISIBLE, banner.getVisibility());

        run(() -> UnityHelper.setFrame(activity, banner, 10, 20, 320, 50));
        // setFrame puts the banner into a wrapper that is added to the activity's content view,
        // and the wrapper also stays invisible until the show.
        ViewGroup wrapper = (ViewGroup) banner.getParent();
        assertSame(activity.findViewById(android.R.id.content), wrapper.getParent());
        assertEquals(View.INVISIBLE, wrapper.getVisibility());

        run(() -> UnityHelper.showBannerAd(banner));
        assertEquals(View.VISIBLE, wrapper.getVisibility());
        assertEquals(View.VISIBLE, banner.getVisibility());

        // hide sets the wrapper to GONE, not back to the INVISIBLE state it had before the first
        // show.
        run(() -> UnityHelper.hide(banner));
        assertEquals(View.GONE, wrapper.getVisibility());

        run(() -> UnityHelper.destroyBannerAd(banner));
        assertNull(wrapper.getParent());
        assertNull(banner.getParent());
        // After destroy, neither the wrapper nor the banner has a parent. The BannerView log
        // records show, hide and destroy once each, in that order.
        assertEquals(Arrays.asList("onViewShown footer", "onViewHidden footer", "destroy footer"), logs("BannerView"));
    }

    @Test
    public void bannerShowsOnlyOnceFramedAndMovesItsOneWrapper() throws Exception {
        start(new UnityTargetingContext());
        BannerView banner = call(() -> UnityHelper.createBannerView(activity, "footer", 320, 50));
        // A show before any frame leaves the banner detached and invisible.
        run(() -> UnityHelper.showBannerAd(banner));
        assertNull(banner.getParent());
        assertEquals(View.INVISIBLE, banner.getVisibility());

        run(() -> UnityHelper.setFrame(activity, banner, 10, 20, 320, 50));
        ViewGroup wrapper = (ViewGroup) banner.getParent();
        // A second frame moves the existing wrapper instead of adding another. The content view
        // keeps one child, and the params take the newest values: margins 30 and 40, size 100 by
        // 60.
        run(() -> UnityHelper.setFrame(activity, banner, 30, 40, 100, 60));

        assertSame(wrapper, banner.getParent());
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) wrapper.getLayoutParams();
        assertEquals(Arrays.asList(30, 40, 100, 60),
                Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
    }

    @Test
    public void interstitialLoadsShowsOnceAndIsDestroyed() throws Exception {
        start(new UnityTargetingContext());
        // Creation and precache run together on the Unity thread, and call returns the ad so the
        // later checks can use its hash.
        InterstitialAd ad = call(() -> {
            InterstitialAd created = UnityHelper.createInterstitialAd(activity, "level_end");
            UnityHelper.precacheInterstitialAd(created);
            return created;
        });
        String hash = String.valueOf(ad.hashCode());
        assertEquals(Arrays.asList(hash), payloads("OnInterstitialAdLoaded"));
        assertTrue(UnityHelper.isInterstitialAdAvailable(ad));
        assertTrue(UnityHelper.getOfferImageURL(ad).contains("level_end"));

        // The first show, with location menu, succeeds and reports "hash:menu". The second has no
        // location and finds the ad used up, so it reports "hash:" with an empty location to
        // OnInterstitialAdFailedToDisplay.
        run(() -> UnityHelper.showInterstitialAd(ad, "menu"));
        run(() -> UnityHelper.showInterstitialAd(ad));
        assertEquals(Arrays.asList(hash + ":menu"), payloads("OnInterstitialAdDisplayed"));
        assertEquals(Arrays.asList(hash + ":"), payloads("OnInterstitialAdFailedToDisplay"));
        assertFalse(UnityHelper.isInterstitialAdAvailable(ad));

        // precache and destroy run directly on the test thread. Destroying just after precaching
        // still leaves the ad unavailable.
        UnityHelper.precacheInterstitialAd(ad);
        UnityHelper.destroyInterstitialAd(ad);
        assertFalse(UnityHelper.isInterstitialAdAvailable(ad));
    }

    @Test
    public void nullSlotNameCreatesNoAd() throws Exception {
        start(new UnityTargetingContext());
        // Each create method returns null for a null slot name rather than an ad.
        assertNull(UnityHelper.createInterstitialAd(activity, null));
        assertNull(UnityHelper.createPrestitialAd(activity, null));
        assertNull(UnityHelper.createRewardedAd(activity, null));
    }

    @Test
    public void prestitialShowsIfAvailableElseSkips() throws Exception {
        start(new UnityTargetingContext());
        PrestitialAd ad = UnityHelper.createPrestitialAd(activity, "launch");
        UnityHelper.precachePrestitialAd(ad);
        String hash = String.valueOf(ad.hashCode());
        assertEquals(Arrays.asList(hash), payloads("OnPrestitialAdLoaded"));
        assertTrue(UnityHelper.isPrestitialAdAvailable(ad));

        // The first showIfAvailable displays the ad and the second skips it, because a shown ad is
        // no longer available. Each message carries the bare hash exactly once.
        run(() -> UnityHelper.showIfAvailable(ad));
        run(() -> UnityHelper.showIfAvailable(ad));
        assertEquals(Arrays.asList(hash), payloads("OnPrestitialAdDisplayed"));
        assertEquals(Arrays.asList(hash), payloads("OnPrestitialAdSkipped"));

        UnityHelper.precachePrestitialAd(ad);
        UnityHelper.destroyPrestitialAd(ad);
        assertFalse(UnityHelper.isPrestitialAdAvailable(ad));
    }

    @Test
    public void rewardedAdIsShownForACreditAndOffersItsReward() throws Exception {
        start(new UnityTargetingContext());
        RewardedAd ad = UnityHelper.createRewardedAd(activity, "extra_life");
        UnityHelper.precacheRewardedAd(ad);
        String hash = String.valueOf(ad.hashCode());
        assertEquals(Arrays.asList(hash), payloads("OnRewardedAdLoaded"));
        assertTrue(UnityHelper.isAvailable(ad));
        assertTrue(UnityHelper.getOfferImageURL(ad).contains("extra_life"));

        run(() -> {
            UnityHelper.didSurface(ad, "shop");
            UnityHelper.didSurfaceClick(ad);
            UnityHelper.didPrompt(ad, "shop");
            UnityHelper.didPromptAccept(ad);
            UnityHelper.didNotOfferAd(ad);
            // The surface and prompt calls log their location followed by the slot name; the click
            // and accept calls log null in place of a location. The show with location shop
            // reports "hash:shop" and yields exactly one credit message.
            UnityHelper.showRewardedAd(ad, activity, "shop");
        });
        assertEquals(Arrays.asList(hash + ":shop"), payloads("OnRewardedAdDisplayed"));
        assertEquals(1, payloads("OnCreditReceived").size());
        assertFalse(UnityHelper.isAvailable(ad));
        assertEquals(Arrays.asList("didSurface shop extra_life", "didSurfaceClick null extra_life",
                "didPrompt shop extra_life", "didPromptAccept null extra_life", "didNotOfferAd extra_life"),
                logs("RewardedAd"));

        IncentivizedReward reward = UnityHelper.getReward(ad);
        // Each reward getter must return the same value as the matching IncentivizedReward
        // accessor, and getRewardValue(null) returns null instead of throwing.
        assertEquals(Arrays.asList(reward.getValidity(), reward.getValiditySignature(), reward.getType(), reward.getValue()),
                Arrays.asList(UnityHelper.getValidity(reward), UnityHelper.getValiditySignature(reward),
                        UnityHelper.getRewardType(reward), UnityHelper.getRewardValue(reward)));
        assertNull(UnityHelper.getRewardValue(null));

        UnityHelper.destroyRewardedAd(ad);
        assertFalse(UnityHelper.isAvailable(ad));
    }

    @Test
    public void creditIsValidatedOnceAndItsEntriesGoWithDestroy() throws Exception {
        start(new UnityTargetingContext());
        RewardedAd ad = UnityHelper.createRewardedAd(activity, "extra_life");
        UnityHelper.precacheRewardedAd(ad);
        run(() -> UnityHelper.showRewardedAd(ad, activity));
        // The credit is looked up from the hash in the OnCreditReceived payload, just as a Unity
        // script would.
        int creditHash = Integer.parseInt(payloads("OnCreditReceived").get(0));
        IncentivizedCredit credit = UnityHelper.getCreditFromMap(creditHash);
        assertNotNull(credit);

        run(() -> UnityHelper.validateCredit(activity, credit));
        // Validating the same credit twice gives one success and one failure. The success payload
        // is "creditHash,rewardHash"; the failure payload starts with the credit hash followed by
        // ALREADY_COMPLETED-.
        run(() -> UnityHelper.validateCredit(activity, credit));
        String[] success = payloads("OnValidationSuccess").get(0).split(",");
        assertEquals(String.valueOf(creditHash), success[0]);
        // The reward hash resolves through getRewardFromMap to the very object getReward returns
        // for the ad.
        IncentivizedReward reward = UnityHelper.getRewardFromMap(Integer.parseInt(success[1]));
        assertSame(UnityHelper.getReward(ad), reward);
        assertEquals(1, payloads("OnValidationFailure").size());
        assertTrue(payloads("OnValidationFailure").get(0).startsWith(creditHash + ",ALREADY_COMPLETED-"));

        UnityHelper.notifyCreditProcessed(credit);
        assertTrue(logs("MeldelixAdsManager").contains("onProcessedCredit " + credit));
        // destroyCredit and destroyReward remove the map entries, so both lookups by hash then
        // return null.
        UnityHelper.destroyCredit(credit);
        UnityHelper.destroyReward(reward);
        assertNull(UnityHelper.getCreditFromMap(creditHash));
        assertNull(UnityHelper.getRewardFromMap(reward.hashCode()));
    }

    @Test
    public void customContentLoadsIsTrackedAndDestroyed() throws Exception {
        start(new UnityTargetingContext());
        UnityCustomContentDelegate loader = call(UnityHelper::createCustomContentLoader);
        run(() -> UnityHelper.loadCustomContent(activity, loader, "store_offer"));
        // An empty slot name fails, and the empty slot name itself is the
        // OnCustomContentFailedToLoad payload.
        run(() -> UnityHelper.loadCustomContent(activity, loader, ""));
        assertEquals(Arrays.asList(""), payloads("OnCustomContentFailedToLoad"));

        // A loaded item reads "id:slot:base64json". The limit of 3 keeps everything after the
        // second colon in the last part, which decodes to JSON naming the slot.
        String[] item = payloads("OnCustomContentLoaded").get(0).split(":", 3);
        assertEquals("store_offer", item[1]);
        JSONObject payload = new JSONObject(new String(Base64.decode(item[2], Base64.DEFAULT), "UTF-8"));
        assertEquals("store_offer", payload.getString("slot"));
        String id = item[0];

        run(() -> {
            UnityHelper.trackDisplayedCustomContent(id);
            UnityHelper.trackFailedToDisplayCustomContent(id, "no room");
            UnityHelper.trackClickedCustomContent(id, "https://offers.invalid/a");
            UnityHelper.trackAndHandleClickedCustomContent(id, "https://offers.invalid/b");
            // destroyCustomContent makes the id unknown, so the trackDisplayedCustomContent after
            // it logs nothing. The failure reason is logged after the prefix DisplayFailed.
            UnityHelper.destroyCustomContent(id);
            UnityHelper.trackDisplayedCustomContent(id);
            UnityHelper.destroyCustomContentLoader(loader);
        });
        assertEquals(Arrays.asList("trackDisplayed " + id, "trackFailedToDisplay " + id + " DisplayFailed no room",
                "trackClicked " + id + " https://offers.invalid/a",
                "trackAndHandleClicked " + id + " https://offers.invalid/b"), logs("CustomContent"));
        // destroyCustomContentLoader removes the loader from the public list of created loaders.
        assertFalse(UnityHelper.customContentDelegateArrayList.contains(loader));
    }

    @Test
    public void customContentMessageJoinsItemsAndBadIdsChangeNothing() throws Exception {
        start(new UnityTargetingContext());
        String message = UnityHelper.addToCustomContentHashMapAndReturnMessage(Arrays.asList(
                new CustomContent(901, "slotA", new JSONObject("{\"a\":1}")),
                new CustomContent(902, "slotB", new JSONObject("{\"b\":2}"))));
        // The bar is escaped because split takes a regular expression, where a bare | would match
        // the empty string. Two items give two parts, each "id:slot:" followed by Base64 of its
        // JSON.
        String[] items = message.split("\\|");
        assertEquals(2, items.length);
        assertTrue(items[0].startsWith("901:slotA:"));
        assertTrue(items[1].startsWith("902:slotB:"));
        assertEquals("{\"b\":2}", new String(Base64.decode(items[1].split(":", 3)[2], Base64.DEFAULT), "UTF-8"));

        // The unknown id 999 and the non-numeric id are ignored without an exception. Only the
        // known id 901 produces a log line.
        run(() -> {
            UnityHelper.trackDisplayedCustomContent("999");
            UnityHelper.destroyCustomContent("not-a-number");
            UnityHelper.trackDisplayedCustomContent("901");
        });
        assertEquals(Arrays.asList("trackDisplayed 901"), logs("CustomContent"));
    }

    @Test
    public void loggingAndMemorySettingsReachTheSdk() throws Exception {
        start(new UnityTargetingContext());
        // With logging on, creating a loader writes one line under UnityHelper. With it off, the
        // second creation writes nothing.
        UnityHelper.enableLog(true);
        call(UnityHelper::createCustomContentLoader);
        UnityHelper.enableLog(false);
        call(UnityHelper::createCustomContentLoader);
        assertEquals(Arrays.asList("custom content delegate created"), logs("UnityHelper"));

        // The memory-log switch is reported under AdLog, while the threshold switch and its value
        // go to the manager.
        UnityHelper.enableMemoryLog(true);
        UnityHelper.enableMemoryThreshold(true);
        UnityHelper.setMemoryThresholdValue(512);
        assertEquals(Arrays.asList("setMemoryLogEnabled true"), logs("AdLog"));
        assertTrue(logs("MeldelixAdsManager").containsAll(
                Arrays.asList("setMemoryThresholdEnabled true", "setMemoryThreshold 512")));
    }

    @Test
    public void setZadeAppLoadIdReturnsTheManagersValidation() {
        // No start is needed here. 42 must come back VALID and 0 INVALID.
        assertEquals(ZadeAppLoadId.ValidationResult.VALID, UnityHelper.setZadeAppLoadId(42));
        assertEquals(ZadeAppLoadId.ValidationResult.INVALID, UnityHelper.setZadeAppLoadId(0));
    }
}
