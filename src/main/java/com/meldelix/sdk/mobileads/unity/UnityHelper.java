/*
 * Bridges calls from Unity to the ads manager and its ad objects, and reports results back to a
 * named Unity object through delegates and UnitySendMessage. start must run first, because it
 * creates the shared helper instance that most other methods hand to waitForRunOnUiThread.
 * waitForRunOnUiThread posts each task to the UI thread and blocks the caller until the task
 * finishes, times out or fails. Banner methods wrap each BannerView in a RelativeLayout added to
 * the activity's content, and later steps find that wrapper through the banner's parent. Static
 * Hashtables keep rewards and custom content reachable by numeric keys that Unity sends back
 * later.
 */
package com.meldelix.sdk.mobileads.unity;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.meldelix.sdk.mobileads.BannerView;
import com.meldelix.sdk.mobileads.InterstitialAd;
import com.meldelix.sdk.mobileads.PrestitialAd;
import com.meldelix.sdk.mobileads.RewardedAd;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.adengine.AdEngineMethodCall;
import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.auth.AnonymousAuthorizationProvider;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.customcontent.CustomContent;
import com.meldelix.sdk.mobileads.customcontent.CustomContentDelegate;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.ZadeAppLoadId;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Extends UnityPlayerActivity so that an instance can act as the Activity whose runOnUiThread
 * posts work. Every member is static, so all state is shared across the process.
 */
@SuppressWarnings({ "WeakerAccess", "unused" })
public class UnityHelper extends UnityPlayerActivity
{
    private static final String TAG = "UnityHelper";
    // A timeout of 0 makes waitForRunOnUiThread call future.get() with no limit, blocking until
    // the task ends.
    private static final long DO_NOT_TIMEOUT = 0;
    private static final String STAGING = "staging";
    // In milliseconds. Banner calls stop waiting after 300 ms and get null back, but the posted
    // task is not cancelled and may still run later on the UI thread.
    private static final long BANNER_WAIT_TIMEOUT = 300;
    private static final String PRODUCTION = "production";
    // Keyed by IncentivizedCredit hashCode. getCreditFromMap and destroyCredit read and remove
    // entries, and both return quietly while the table is still null.
    public static Hashtable<Integer, IncentivizedCredit> sCreditMap;
    // Created lazily in the success callback of validateCredit and keyed by reward hashCode, the
    // same number sent to Unity in the OnValidationSuccess payload. Two rewards with equal hash
    // codes replace each other.
    public static Hashtable<Integer, IncentivizedReward> sRewardMap;
    // Keyed by the numeric line item id and filled by addToCustomContentHashMapAndReturnMessage.
    // The track and destroy methods parse the string id that Unity sends back to find entries
    // here.
    public static Hashtable<Long, CustomContent> sCustomContentLineItemMap;
    // Holds every delegate made by createCustomContentLoader, so each stays referenced until
    // destroyCustomContentLoader removes it.
    public static ArrayList<CustomContentDelegate> customContentDelegateArrayList;
    // Assigned in start and then passed to the manager's start and startStandInAdLoad calls. It
    // stays null until start has run with non-null arguments.
    public static UnityAdsDelegate adsDelegate;

    //gets returned back to unity
    private static String MeldelixMobileAdsObject = "MeldelixMobileAdsObject";

    // Assigned only inside start. Methods that post through it call runOnUiThread on this
    // instance, so they depend on start having run first.
    private static UnityHelper sSharedHelper = null;

    // Wraps the task in a FutureTask, posts it with runOnUiThread and blocks the calling thread on
    // get. Called from the UI thread, runOnUiThread runs the task at once, so get returns without
    // waiting. Every exception is logged and turned into a null result, including a timeout or an
    // exception thrown by the task itself (which arrives as ExecutionException). So null can mean
    // either a real null result or a failure. After a timeout the task keeps its place in the
    // queue and may run later.
    public static <T> T waitForRunOnUiThread(Activity activity, Callable<T> task, long timeoutMS) {
        FutureTask<T> future = new FutureTask<T>(task);

        activity.runOnUiThread(future);

        try {
            if(timeoutMS == DO_NOT_TIMEOUT) {
                return future.get();
            }
            else {
                return future.get(timeoutMS, TimeUnit.MILLISECONDS);
            }

        } catch (TimeoutException e) {
            Log.e(TAG, "Timeout while waiting for future task.", e);
        } catch (Exception e) {
            Log.e(TAG, "There was an error waiting for future result.", e);
        }

        return null;
    }

    // Same as the three-argument form, but waits with no time limit.
    public static <T> T waitForRunOnUiThread(Activity activity, Callable<T> task) {
        return waitForRunOnUiThread(activity, task, DO_NOT_TIMEOUT);
    }

    // Returns null until start has created the shared instance.
    public static Activity getSharedHelper()
    {
        return sSharedHelper;
    }

    // Management
    public static void start(final Activity context,
                             final AnonymousAuthorizationProvider authorizationProvider,
                             final String environmentName,
                             final int keySpaceId,
                             final UnityTargetingContext unityTargetingContext,
                             final ClientConfigOptions clientConfigOptions, final String unityVersion)
    {
        // Runs on the UI thread while the caller waits with no limit. If context,
        // authorizationProvider or environmentName is null, nothing is set up and sSharedHelper
        // keeps its earlier value. Inside the task, the delegate is created before the manager
        // starts so the manager receives it, and targeting parameters are added only after the
        // manager's start call.
        Callable<Object> adManagerStart = new Callable<Object>() {
            @Override public Object call() {

                if(context != null && authorizationProvider != null && environmentName != null)
                {
                    sSharedHelper = new UnityHelper();
                    //set up the adsDelegate and do ZADE stuff in for UnityAdsDelegate
                    adsDelegate = new UnityAdsDelegate(MeldelixMobileAdsObject);
                    MeldelixAdsManager.start(context, authorizationProvider, environmentName,
                            keySpaceId, adsDelegate, clientConfigOptions, unityVersion);
                    unityTargetingContext.addParametersToManager();
                }
                return null;
            }
        };

        // Posts through the passed context rather than sSharedHelper, because sSharedHelper is
        // first assigned inside this very task.
        waitForRunOnUiThread(context, adManagerStart);
    }

    public static void startStandInAdLoad(final Activity context)
    {
        // Posted through sSharedHelper, so start must have run. It passes the delegate that start
        // created.
        Callable<Object> adManagerStandInAdLoad = new Callable<Object>() {
            @Override public Object call() {
                if (context != null) {
                    MeldelixAdsManager.startStandInAdLoad(context, adsDelegate);
                }
                return null;
            }
        };

        waitForRunOnUiThread(sSharedHelper, adManagerStandInAdLoad);
    }

    public static void pause()
    {
        // pause and resume both block until the manager call has run on the UI thread.
        Callable<Object> adManagerPause = new Callable<Object>() {
            @Override public Object call() {
                MeldelixAdsManager.pause();
                return null;
            }
        };

        waitForRunOnUiThread(sSharedHelper, adManagerPause);
    }

    public static void resume()
    {
        Callable<Object> adManagerResume = new Callable<Object>() {
            @Override public Object call() {
                MeldelixAdsManager.resume();
                return null;
            }
        };

        waitForRunOnUiThread(sSharedHelper, adManagerResume);
    }

    // isStarted and isPaused query the manager directly on the calling thread, with no hop to the
    // UI thread.
    public static boolean isStarted()
    {
        return MeldelixAdsManager.wasStarted();
    }
    public static boolean isPaused()
    {
        return MeldelixAdsManager.isPaused();
    }
    public static void notifyCreditProcessed(IncentivizedCredit processedCredit)
    {
        // A null credit is ignored and the manager is not told.
        if(processedCredit != null){
            MeldelixAdsManager.onProcessedCredit(processedCredit);
        }
    }

    // "Sandbox" UnityPlayerActivity member replacements.
    public static void setEnvironment(String environment)
    {
        // Only "staging" selects the staging plugin name. "production" and every other value
        // select "adEngine". A null environment makes the string switch throw
        // NullPointerException.
        switch (environment) {
            case STAGING:
                AdEngineMethodCall.setPluginName("adEngine-staging");
                break;
            case PRODUCTION:
                AdEngineMethodCall.setPluginName("adEngine");
                break;
            default:
                AdEngineMethodCall.setPluginName("adEngine");
                break;
        }
    }

    public static String version()
    {
        return MeldelixAdsManager.version();
    }

    // Banners
    public static BannerView createBannerView(final Context context, final String slotName,
                                              final int maxAdWidth, final int maxAdHeight) {
        // Creates the banner on the UI thread and attaches a delegate that reports to Unity. The
        // banner starts INVISIBLE, so nothing appears until setFrame and showBannerAd run. If the
        // wait exceeds BANNER_WAIT_TIMEOUT or the task fails, the caller gets null, even though
        // the banner may still be created afterwards.
        Callable<BannerView> task = new Callable<BannerView>()
        {
            @Override public BannerView call()
            {
                // context must be an Activity. A ClassCastException here is caught and logged by
                // waitForRunOnUiThread, and the caller gets null.
                BannerView bannerView = MeldelixAdsManager.createBannerView((Activity)context, slotName, maxAdWidth, maxAdHeight);

                bannerView.setDelegate(new UnityBannerAdDelegate(bannerView, MeldelixMobileAdsObject));
                bannerView.setVisibility(View.INVISIBLE);
                return bannerView;
            }
        };

        return waitForRunOnUiThread(sSharedHelper, task, BANNER_WAIT_TIMEOUT);
    }
    // Returns the wrapper only when the banner's direct parent is a RelativeLayout. A banner with
    // no parent, or inside another kind of layout, gives null, and callers treat that as not yet
    // set up.
    private static RelativeLayout getBannerParent(BannerView bannerView){
        ViewParent relativeLayout = bannerView.getParent();
        if(relativeLayout != null && relativeLayout instanceof RelativeLayout){
            return (RelativeLayout)relativeLayout;
        }
        return null;
    }
    // Replaces the wrapper's layout params with FrameLayout params sized width by height and
    // offset by margins. For example, x=0, y=100, width=320, height=50 places a 320 by 50 wrapper
    // 100 pixels below the top edge.
    private static void setFrameInternal(BannerView bannerView, final int x, final int y, final int width, final int height){
        RelativeLayout relativeLayout = getBannerParent(bannerView);
        if(relativeLayout != null){
            //swap this out for a new layoutparams
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            params.setMargins(x, y, 0, 0);
            relativeLayout.setLayoutParams(params);
        }
    }
    // Adds the banner to a wrapper and attaches the wrapper to the activity's content view. If a
    // wrapper already exists, it is emptied and detached first, because Android refuses to add a
    // view that still has a parent. context must be an Activity.
    private static void setupView(final Context context, BannerView bannerView, final int x, final int y, final int width, final int height){
        RelativeLayout relativeLayout = getBannerParent(bannerView);
        if(relativeLayout == null){
            relativeLayout = new RelativeLayout(context);
        }
        else {
            // Removing all views frees the banner from the wrapper, so the addView below can
            // re-add it without an IllegalStateException.
            relativeLayout.removeAllViews();
            ViewParent parent = relativeLayout.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup)parent).removeView(relativeLayout);
            }
        }
        relativeLayout.addView(bannerView);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.setMargins(x, y, 0, 0);
        ((Activity)context).addContentView(relativeLayout, params);
        // Copies the banner's visibility to the wrapper, so a banner still INVISIBLE from
        // createBannerView keeps its new wrapper hidden too.
        relativeLayout.setVisibility(bannerView.getVisibility());
    }

    public static void setFrame(final Context context, final BannerView bannerView, final int x, final int y, final int width, final int height){
        Callable<Object> setframeTask = new Callable<Object>()
        {
            @Override public Object call()
            {
                //Make sure a relative layout wraps it.
                RelativeLayout relativeLayout = getBannerParent(bannerView);
                // The first call builds and attaches the wrapper. Later calls only move and resize
                // it, within the same 300 ms bounded wait.
                if(relativeLayout != null){
                    setFrameInternal(bannerView, x, y, width, height);
                }else {
                    setupView(context, bannerView, x, y, width, height);
                }
                return null;
            }
        };
        waitForRunOnUiThread(sSharedHelper, setframeTask, BANNER_WAIT_TIMEOUT);
    }

    public static void showBannerAd(final BannerView bannerView)
    {
        // A banner never passed through setFrame has no wrapper and stays hidden. Both the wrapper
        // and the banner are made visible, because setupView copied INVISIBLE onto the wrapper.
        // onViewShown follows the visibility changes.
        Callable<Object> showBannerTask = new Callable<Object>()
        {
            @Override public Object call()
            {
                if (bannerView != null) {
                    //make sure it's wrapped by a relative layout. if it's not, don't show
                    RelativeLayout relativeLayout = getBannerParent(bannerView);
                    if(relativeLayout != null){
                        relativeLayout.setVisibility(View.VISIBLE);
                        bannerView.setVisibility(View.VISIBLE);
                        bannerView.onViewShown();
                    }
                }
                return null;
            }
        };
        waitForRunOnUiThread(sSharedHelper, showBannerTask, BANNER_WAIT_TIMEOUT);
    }

    public static void hide(final BannerView bannerView)
    {
        Callable<Object> hideBannerTask = new Callable<Object>()
        {
            @Override public Object call()
            {
                if (bannerView != null) {
                    // onViewHidden runs for any non-null banner, with or without a wrapper. The
                    // banner's own visibility is not changed.
                    bannerView.onViewHidden();
                    // Without the wrapper that setFrame creates there is nothing more to hide.
                    RelativeLayout relativeLayout = getBannerParent(bannerView);
                    if(relativeLayout != null){
                        relativeLayout.setVisibility(View.GONE);
                    }
                }
                return null;
            }
        };
        waitForRunOnUiThread(sSharedHelper, hideBannerTask, BANNER_WAIT_TIMEOUT);
    }

    public static void destroyBannerAd(final BannerView bannerView)
    {
        Callable<Object> destroyBannerTask = new Callable<Object>()
        {
            @Override public Object call()
            {
                if (bannerView != null)
                {
                    // The banner is destroyed before its wrapper is emptied and detached.
                    // Afterwards the banner has no parent, so a later setFrame would build a new
                    // wrapper.
                    bannerView.destroy();
                    RelativeLayout relativeLayout = getBannerParent(bannerView);
                    if(relativeLayout != null){
                        relativeLayout.removeAllViews();
                        ViewParent viewParent = relativeLayout.getParent();
                        if(viewParent instanceof ViewGroup){
                            ((ViewGroup)viewParent).removeView(relativeLayout);
                        }
                    }
                }
                return null;
            }

        };
        waitForRunOnUiThread(sSharedHelper, destroyBannerTask, BANNER_WAIT_TIMEOUT);
    }

    // Interstitial Ads
    public static InterstitialAd createInterstitialAd(Context context, String slotName)
    {
        // Runs on the calling thread without posting. A null slotName returns null without
        // touching the manager. context must be an Activity. The delegate is attached right away
        // so this ad's events reach Unity.
        InterstitialAd ad = null;
        if (slotName != null)
        {
            ad = MeldelixAdsManager.createInterstitialAd((Activity)context, slotName);
            ad.setDelegate(new UnityInterstitialAdDelegate(ad, MeldelixMobileAdsObject));
        }
        return ad;
    }

    public static void precacheInterstitialAd(InterstitialAd ad)
    {
        // A null ad is ignored.
        if (ad != null)
        {
            ad.precache();
        }
    }

    public static boolean isInterstitialAdAvailable(InterstitialAd ad)
    {
        // Reports false for a null ad instead of throwing.
        return ((ad != null) && ad.isLoaded());
    }

    public static void showInterstitialAd(InterstitialAd ad)
    {
        // Shows with a null surface name.
        showInterstitialAd(ad, null);
    }

    public static void showInterstitialAd(final InterstitialAd interstitialAd, final String surfaceName)
    {
        if (interstitialAd != null)
        {
            // Posted only when the ad is non-null. The caller then blocks with no time limit until
            // show returns on the UI thread.
            Callable<Object> interstitialShowTask = new Callable<Object>()
            {
                @Override public Object call()
                {
                    if (interstitialAd != null)
                    {
                        interstitialAd.show(surfaceName);
                    }
                    return null;
                }
            };

            waitForRunOnUiThread(sSharedHelper, interstitialShowTask);
        }

    }

    public static void destroyInterstitialAd(InterstitialAd ad)
    {
        if(ad != null)
        {
            ad.destroy();
        }
    }

    public static String getOfferImageURL(InterstitialAd ad)
    {
        // A null ad gives a null URL.
        return (ad != null) ? ad.offerImageUrl() : null;
    }

    // Prestitial Ads
    public static PrestitialAd createPrestitialAd(Context context, String slotName)
    {
        // Same pattern as createInterstitialAd: a null slot gives null, and otherwise a delegate
        // reporting to Unity is attached at once.
        PrestitialAd prestitialAd = null;
        if (slotName != null)
        {
            prestitialAd = MeldelixAdsManager.createPrestitialAd((Activity)context, slotName);
            prestitialAd.setDelegate(new UnityPrestitialAdDelegate(prestitialAd,
                    MeldelixMobileAdsObject));
        }
        return prestitialAd;
    }

    public static void precachePrestitialAd(PrestitialAd ad)
    {
        if (ad!= null)
        {
            ad.precache();
        }
    }

    public static boolean isPrestitialAdAvailable(PrestitialAd ad)
    {
        return ((ad != null) && ad.isLoaded());
    }

    public static void showIfAvailable(final PrestitialAd prestitialAd) 
    {
        // Unlike showInterstitialAd, the task is always posted, and a null ad is checked only
        // inside it. The caller waits with no time limit.
        Callable<Object> prestitialShowTask = new Callable<Object>()
        {
            @Override public Object call()
            {
                if (prestitialAd != null)
                {
                    prestitialAd.showIfAvailable();
                }
                return null;
            }
        };

        waitForRunOnUiThread(sSharedHelper, prestitialShowTask);
    }

    public static void destroyPrestitialAd(PrestitialAd ad)
    {
        if(ad != null)
        {
            ad.destroy();
        }
    }

    // Rewarded Ads
    public static RewardedAd createRewardedAd(Context context, String slotName)
    {
        RewardedAd rewardedAd = null;
        if (slotName != null)
        {
            // Unlike the other create methods, context is passed on without a cast to Activity.
            rewardedAd = MeldelixAdsManager.createRewardedAd(context, slotName);
            rewardedAd.setDelegate(new UnityRewardedAdDelegate(rewardedAd, MeldelixMobileAdsObject));
        }
        return rewardedAd;
    }

    public static void precacheRewardedAd(RewardedAd ad)
    {
        if (ad!= null)
        {
            ad.precache();
        }
    }

    public static boolean isAvailable(RewardedAd ad)
    {
        // Reports false for a null ad.
        return (ad != null) ? ad.isAvailable() : false;
    }

    public static void showRewardedAd(RewardedAd ad, Activity activity)
    {
        // Shows with a null surface name.
        showRewardedAd(ad, activity, null);
    }

    public static void showRewardedAd(final RewardedAd rewardedAd, final Activity activity, final String surfaceName)
    {
        // Always posted and waited for with no limit. The activity argument goes to show, while
        // sSharedHelper is only the Activity used to post the task.
        Callable<Object> rewardedShowTask = new Callable<Object>()
        {
            @Override public Object call()
            {
                if (rewardedAd != null)
                {
                    rewardedAd.show(activity, surfaceName);
                }
                return null;
            }
        };
        waitForRunOnUiThread(sSharedHelper, rewardedShowTask);

    }

    public static void destroyRewardedAd(RewardedAd ad)
    {
        if(ad != null)
        {
            ad.destroy();
        }
    }

    public static String getOfferImageURL(RewardedAd ad)
    {
        return (ad != null) ? ad.offerImageUrl() : null;
    }

    // The didSurface, didSurfaceClick, didPrompt and didPromptAccept overloads without a surface
    // name pass null. They all run on the calling thread and ignore a null ad.
    public static void didSurface(RewardedAd ad)
    {
        didSurface(ad, null);
    }

    public static void didSurface(RewardedAd ad, String surfaceName)
    {
        if(ad != null)
        {
            ad.didSurface(surfaceName);
        }
    }


    public static void didSurfaceClick(RewardedAd ad)
    {
        didSurfaceClick(ad, null);
    }

    public static void didSurfaceClick(RewardedAd ad, String surfaceName)
    {
        if(ad != null)
        {
            ad.didSurfaceClick(surfaceName);
        }
    }

    public static void didPrompt(RewardedAd ad)
    {
        didPrompt(ad, null);
    }

    public static void didPrompt(RewardedAd ad, String surfaceName)
    {
        if(ad != null)
        {
            ad.didPrompt(surfaceName);
        }
    }

    public static void didPromptAccept(RewardedAd ad)
    {
        didPromptAccept(ad, null);
    }

    public static void didPromptAccept(RewardedAd ad, String surfaceName)
    {
        if(ad != null)
        {
            ad.didPromptAccept(surfaceName);
        }
    }

    // A null ad is ignored and nothing is reported.
    public static void didNotOfferAd(RewardedAd ad)
    {
        if(ad != null)
        {
            ad.didNotOfferAd();
        }
    }

    // Incentivization
    public static IncentivizedReward getReward(RewardedAd ad)
    {
        // A null ad gives a null reward.
        return (ad != null) ? ad.reward() : null;
    }

    // These reward getters each return null for a null reward, so Unity always gets a value back
    // rather than an exception.
    public static String getValidity(IncentivizedReward reward)
    {
        return (reward != null) ? reward.getValidity() : null;
    }

    public static String getValiditySignature(IncentivizedReward reward)
    {
        return (reward != null) ? reward.getValiditySignature() : null;
    }

    public static String getRewardType(IncentivizedReward reward)
    {
        return (reward != null) ? reward.getType() : null;
    }

    public static String getRewardValue(IncentivizedReward reward)
    {
        return (reward != null) ? reward.getValue() : null;
    }

    public static void validateCredit(Context context, final IncentivizedCredit credit){
        // A null credit is only logged. Unity then gets neither a success nor a failure message.
        if(credit==null){
            Log.e(TAG, "Failed to invoke completeActivity() since credit is null");
            return;
        }
        // context must be an Activity. The result reaches Unity only through UnitySendMessage
        // callbacks on MeldelixMobileAdsObject, never as a return value.
        MeldelixAdsManager.completeActivity((Activity)context, credit, new CompleteActivityListener() {
            @Override
            public void onCompleteActivitySuccess(IncentivizedReward reward) {
                // Success reaches Unity only when the reward and both its value and type are
                // non-null. Otherwise no message is sent at all. With a credit hash of 12345 and a
                // reward hash of 678, the payload is "12345,678", and Unity can pass 678 to
                // getRewardFromMap.
                if(credit != null && reward != null && reward.getValue() != null && reward.getType() != null){
                    int creditHash = credit.hashCode();
                    int rewardHash = reward.hashCode();
                    //add them to the hashmap
                    if(sRewardMap == null)
                    {
                        // Created on the first successful validation.
                        sRewardMap = new Hashtable<>();
                    }
                    sRewardMap.put(rewardHash, reward);
                    String payloadMessage = String.valueOf(creditHash) + "," + String.valueOf(rewardHash);
                    Log.i(TAG, "completeActivity successful with credit.hash=" + creditHash);
                    UnityPlayer.UnitySendMessage(MeldelixMobileAdsObject, "OnValidationSuccess", payloadMessage);
                }
            }

            @Override
            public void onCompleteActivityFailure(String errorCode, String errorMessage) {
                // The payload is the credit hash, a comma, then errorCode and errorMessage joined
                // by a hyphen, for example "12345,E1-timeout". Commas inside the message are not
                // escaped.
                String creditHash = String.valueOf(credit.hashCode());
                Log.e(TAG, "completeActivity Failed. credit.hash:" + creditHash + " Error: [" + errorCode + "-" + errorMessage + "]");
                String payloadMessage = creditHash + "," + errorCode + "-" + errorMessage;
                UnityPlayer.UnitySendMessage(MeldelixMobileAdsObject, "OnValidationFailure", payloadMessage);
            }
        });
    }

    //support for getting credits and rewards in the context of Unity, which needs a solution to return instances of IncentivizedCredit and IncentivizedReward back for destroy
    public static IncentivizedCredit getCreditFromMap(int hashCode)
    {
        // Returns null both while the table is unset and when the key is absent.
        if(sCreditMap != null)
        {
            return sCreditMap.get(hashCode);
        }
        return null;
    }
    public static IncentivizedReward getRewardFromMap(int hashCode)
    {
        if(sRewardMap != null)
        {
            return sRewardMap.get(hashCode);
        }
        return null;
    }
    //destroy Credit and Rewards
    public static void destroyCredit(IncentivizedCredit credit){
        // containsValue scans the whole table using equals, and the entry is then removed under
        // the credit's hashCode. Hashtable.containsValue throws NullPointerException for a null
        // argument.
        if(sCreditMap != null && sCreditMap.containsValue(credit)){
            sCreditMap.remove(credit.hashCode());
        }
    }
    public static void destroyReward(IncentivizedReward reward)
    {
        // Same rule as destroyCredit, keyed by the reward's hashCode.
        if(sRewardMap != null && sRewardMap.containsValue(reward)){
            sRewardMap.remove(reward.hashCode());
        }
    }
    public static UnityCustomContentDelegate createCustomContentLoader() {
        // Creates the delegate on the UI thread, keeps it in the list and returns it. The caller
        // gets null if the wait fails. In this class the list is touched only inside UI-thread
        // tasks.
        Callable<UnityCustomContentDelegate> task = new Callable<UnityCustomContentDelegate>() {
            @Override
            public UnityCustomContentDelegate call(){
                if(customContentDelegateArrayList == null)
                {
                    customContentDelegateArrayList = new ArrayList<>();
                }
                UnityCustomContentDelegate unityCustomContentDelegate = new UnityCustomContentDelegate(MeldelixMobileAdsObject);

                customContentDelegateArrayList.add(unityCustomContentDelegate);
                AdLog.d(TAG, "custom content delegate created");
                return unityCustomContentDelegate;
            }
        };
        return waitForRunOnUiThread(sSharedHelper, task);
    }
    public static void loadCustomContent(final Context context, final UnityCustomContentDelegate delegate, final String slotName){
        Callable<Void> task = new Callable<Void>()
        {
            @Override public Void call()
            {
                // context must be an Activity. The content arrives later through the delegate, not
                // as a return value.
                MeldelixAdsManager.loadCustomContent((Activity)context, delegate, slotName);
                AdLog.d(TAG, "load custom content called");
                return null;
            }
        };
        waitForRunOnUiThread(sSharedHelper, task);
    }
    public static void trackFailedToDisplayCustomContent(final String lineItemID, final String errorMessage){
        Callable<Void> task = new Callable<Void>()
        {
            @Override public Void call()
            {
                // lineItemID is parsed as a decimal long. A non-numeric id, or a map that was
                // never filled, throws inside the task, and waitForRunOnUiThread logs it and
                // returns null.
                CustomContent customContent = sCustomContentLineItemMap.get(Long.parseLong(lineItemID));
                if(customContent != null) {
                    customContent.trackFailedToDisplay(AdEvent.FailedAdCause.DisplayFailed, errorMessage);
                    AdLog.d(TAG, "custom content track failed to display called");
                }
                else{
                    AdLog.d(TAG, "custom content was null");
                }
                return null;
            }
        };
        waitForRunOnUiThread(sSharedHelper, task);
    }
    //track displayed custom content
    public static void trackDisplayedCustomContent(final String lineItemID){
        Callable<Void> task = new Callable<Void>()
        {
            @Override public Void call()
            {
                // Same lookup as trackFailedToDisplayCustomContent. An unknown id is only logged.
                CustomContent customContent = sCustomContentLineItemMap.get(Long.parseLong(lineItemID));
                if(customContent != null) {
                    customContent.trackDisplayed();
                    AdLog.d(TAG, "custom content track displayed called");
                }
                else{
                    AdLog.d(TAG, "custom content was null");
                }
                return null;
            }
        };
        waitForRunOnUiThread(sSharedHelper, task);
    }
    //track and handle clicked custom content
    public static void trackAndHandleClickedCustomContent(final String lineItemID, final String clickUrl){
        Callable<Void> task = new Callable<Void>()
        {
            @Override public Void call()
            {
                // Calls the content's trackAndHandleClicked, while trackClickedCustomContent calls
                // only trackClicked. Both look up the content the same way.
                CustomContent customContent = sCustomContentLineItemMap.get(Long.parseLong(lineItemID));
                if(customContent != null) {
                    customContent.trackAndHandleClicked(clickUrl);
                    AdLog.d(TAG, "custom content tracked and handled");
                }
                else{
                    AdLog.d(TAG, "custom content was null");
                }
                return null;
            }
        };
        waitForRunOnUiThread(sSharedHelper, task);
    }
    //track and don't handle clicked custom content
    public static void trackClickedCustomContent(final String lineItemID, final String clickUrl){
        Callable<Void> task = new Callable<Void>()
        {
            @Override public Void call()
            {
                // Same lookup and error handling as the other track methods.
                CustomContent customContent = sCustomContentLineItemMap.get(Long.parseLong(lineItemID));
                if(customContent != null) {
                    customContent.trackClicked(clickUrl);
                    AdLog.d(TAG, "custom content track clicked");
                }
                else{
                    AdLog.d(TAG, "custom content was null");
                }
                return null;
            }
        };
        waitForRunOnUiThread(sSharedHelper, task);
    }
    public static void destroyCustomContentLoader(final UnityCustomContentDelegate customContentDelegate)
    {
        Callable<Object> task = new Callable<Object>()
        {
            @Override public Object call()
            {
                // The list removes the delegate by equals. Nothing on the manager side is called.
                if(customContentDelegate != null)
                {
                    //remove this delegate from the custom content delegate arraylist
                    if(customContentDelegateArrayList != null){
                        customContentDelegateArrayList.remove(customContentDelegate);
                    }
                    AdLog.d(TAG, "Custom Content delegate was removed from delegate arraylist, should be GC'd");
                }
                return null;
            }
        };
        waitForRunOnUiThread(sSharedHelper, task);
    }
    public static String addToCustomContentHashMapAndReturnMessage(List<CustomContent> customContentList)
    {
        // Runs on the calling thread. Each item is stored under its line item id, where a later
        // duplicate replaces an earlier one. Its JSON is then Base64 encoded with DEFAULT flags,
        // which insert line breaks. Entries take the form id:slot:base64 and are joined by "|".
        // For example, ids 11 and 12 with slots a and b give "11:a:...|12:b:...". An empty list
        // gives "".
        StringBuilder messageSB = new StringBuilder();
        if(sCustomContentLineItemMap == null){
            sCustomContentLineItemMap = new Hashtable<>();
        }
        for(CustomContent customContent:customContentList) {
            //add to map
            sCustomContentLineItemMap.put(customContent.getLineItemID(), customContent);
            //try base 64 encoding the json payload
            byte[] encoded = null;
            try {
                encoded = Base64.encode(customContent.getJsonPayload().toString().getBytes("UTF-8"), Base64.DEFAULT);
            } catch (UnsupportedEncodingException e) {
                AdLog.e(TAG, "Base64 encoding JSON payload failed due to Unsupported Encoding Exception");
            }
            // The separator goes only before the second and later entries, so the string never
            // starts with "|".
            if (messageSB.length() == 0) {
                messageSB.append(customContent.getLineItemID() + ":" + customContent.getAdSlotName() + ":" + new String(encoded));
            } else {
                messageSB.append("|" + customContent.getLineItemID() + ":" + customContent.getAdSlotName() + ":" + new String(encoded));
            }
        }
        return messageSB.toString();
    }
    public static void destroyCustomContent(final String lineItemID){
        Callable<Void> task = new Callable<Void>()
        {
            @Override public Void call() {
                // the map is keyed by the numeric line item id
                try {
                    // If the map was never created, the resulting NullPointerException is not
                    // caught here and is logged by waitForRunOnUiThread instead.
                    sCustomContentLineItemMap.remove(Long.parseLong(lineItemID));
                } catch (NumberFormatException e) {
                    AdLog.e(TAG, "Invalid custom content line item id");
                }
                return null;
            }
        };
        waitForRunOnUiThread(sSharedHelper, task);
    }
    // These logging and memory settings pass straight through to AdLog or the manager on the
    // calling thread.
    public static void enableLog(boolean logEnabled){
        AdLog.setEnabled(logEnabled);
    }
    public static void enableMemoryLog(boolean enableMemoryLog) { AdLog.setMemoryLogEnabled(enableMemoryLog);}

    public static void enableMemoryThreshold(boolean memoryThresholdEnabled) { MeldelixAdsManager.setMemoryThresholdEnabled(memoryThresholdEnabled);}

    public static void setMemoryThresholdValue(long memoryThreshold) { MeldelixAdsManager.setMemoryThreshold(memoryThreshold);}

    // Returns the manager's validation result for the given id unchanged.
    public static ZadeAppLoadId.ValidationResult setZadeAppLoadId(long appLoadId) { return MeldelixAdsManager.setAppLoadId(appLoadId);}
}
