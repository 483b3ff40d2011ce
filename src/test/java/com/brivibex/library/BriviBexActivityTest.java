/*
 * Robolectric tests that drive BriviBexActivity through the methods the game calls. A local
 * MockWebServer receives the data-collect uploads. The recording callback turns each game callback
 * into a line in calls, so tests check their order. awaitEvent decodes the protobuf uploads into
 * JSON events and flushes any event still held back. Billing and ads objects are reached through
 * reflection, so a test can fire store and SDK callbacks itself. Static flags set in setUp are
 * reset in tearDown.
 */
package com.brivibex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.brivibex.library.ads.HouseAdsController;
import com.brivibex.library.analytics.DataCollectMessage;
import com.brivibex.library.utils.FileUtil;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Tests that drive BriviBexActivity as the game does. */
@RunWith(RobolectricTestRunner.class)
public class BriviBexActivityTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Each callback adds one line here in call order; tests compare sequences or read the latest
     * entry.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Events decoded from every request awaitEvent has taken so far. They are kept across calls,
     * so an event that came in an earlier batch is still found.
     */
    private final List<JSONObject> events = new ArrayList<>();
    /**
     * The last decoded request, used to check header fields such as app id and device id.
     */
    private DataCollectMessage.Request lastRequest;
    private ActivityController<BriviBexActivity> controller;
    private BriviBexActivity activity;

    private final BriviBexPluginCallback callback = new BriviBexPluginCallback() {
        public void onInitOver() {
            calls.add("initOver");
        }

        public void onSkuDetailsResponse(String[] skus, String[] prices) {
            calls.add("skus " + Arrays.toString(skus));
        }

        public void onBuyItemResponse(boolean isSuccess, String message) {
            calls.add("buy " + isSuccess + " " + message);
        }

        public void onInterstitialAdClosed() {
            calls.add("interstitialClosed");
        }

        public void onRewardedAdClosed(boolean getReward) {
            calls.add("rewardedClosed " + getReward);
        }
    };

    @Before
    public void setUp() throws Exception {
        // The init test later expects device-1 as the request's device id, so this key must be set
        // before the activity starts.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-1");
        // The flag is static and outlives the test, so tearDown sets it back to false.
        BriviBexActivity.isDataCollect = true;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every request gets the same answer, a Response with error 1, whatever its path.
                // The tests only inspect what was sent.
                byte[] answer = DataCollectMessage.Response.newBuilder().setError(1).build().toByteArray();
                return new MockResponse().setBody(new Buffer().write(answer));
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        BriviBexActivity.isDataCollect = false;
        server.shutdown();
    }

    private void start() {
        // setup() runs create, start, postCreate, resume and visible, so each test begins with a
        // resumed activity.
        controller = Robolectric.buildActivity(BriviBexActivity.class).setup();
        activity = controller.get();
    }

    private void initGame(String interstitialId, String rewardedId) {
        // The last url sends uploads to the mock server. The skus gem and coin are the ids the buy
        // test uses.
        activity.InitGame(new String[] {"gem", "coin"}, interstitialId, rewardedId, "", "", "", "channel",
                server.url("/").toString(), callback);
        // Runs the main-looper tasks that are due, so the init callbacks are recorded. Delayed
        // tasks such as the splash removal stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ViewGroup unityView() {
        // The first child of the content view is the game view. The splash sits inside it, so its
        // child count shows whether the splash is up.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms on the test thread and fails with "timed out" once 10 s have passed.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Reflection helpers for private fields. They let tests reach the billing client's listener
     * and the ads' callbacks to play the store's and SDK's part.
     */
    public static Object field(Object owner, String name) throws Exception {
        return accessible(owner, name).get(owner);
    }

    public static void setField(Object owner, String name, Object value) throws Exception {
        accessible(owner, name).set(owner, value);
    }

    private static Field accessible(Object owner, String name) throws NoSuchFieldException {
        // getDeclaredField looks only at the runtime class, not its superclasses, so the field
        // must be declared on that exact class.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The first event of that id the server received; an event held back in the temp cache is flushed by another. */
    private JSONObject awaitEvent(String eventId) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Events already collected are checked first, so asking again for an id seen earlier
            // returns at once.
            for (JSONObject event : events) {
                if (event.getString("eventId").equals(eventId)) {
                    return event;
                }
            }
            // If no request arrives within 500 ms, an event may be waiting in the temp cache, so a
            // Flush event is sent to push it out. Its upload is read on a later turn.
            RecordedRequest request = server.takeRequest(500, TimeUnit.MILLISECONDS);
            if (request == null) {
                activity.mDataCollectController.SendEvent("Flush");
                continue;
            }
            // Each body is a protobuf Request whose logs hold JSON strings. Every log is kept, so
            // later calls can find other ids from the same batch.
            lastRequest = DataCollectMessage.Request.parseFrom(request.getBody().readByteArray());
            for (DataCollectMessage.Log log : lastRequest.getLogsList()) {
                events.add(new JSONObject(log.getData()));
            }
        }
        // Reached once 10 s pass without the id showing up.
        throw new AssertionError("no " + eventId + " event");
    }

    @Test
    public void startShowsSplashAndReadsSavedFlags() {
        // The flags are written before start so the new activity finds them. apply updates the
        // in-memory preferences at once.
        RuntimeEnvironment.getApplication().getSharedPreferences("preference_file_key", Context.MODE_PRIVATE)
                .edit().putBoolean("rate_us_key", true).putBoolean("pay_user_key", true).apply();
        start();

        ImageView splash = (ImageView) unityView().getChildAt(0);
        // The splash drawable looked up by name in the activity's package must be the one in the
        // resources R class.
        assertEquals(com.veldenix.pixel.world.resources.R.drawable.splash,
                activity.getResources().getIdentifier("splash", "drawable", activity.getPackageName()));
        assertNotNull(splash.getBackground());
        assertTrue(activity.IsRateUs());
        assertTrue(activity.IsPayUser());
        assertFalse(activity.IsFullHouseAdLoaded());
    }

    @Test
    public void initGameReportsSkusAndInitThenHidesSplash() throws Exception {
        start();
        initGame("interstitial", "rewarded");

        // InitGame reports init before sku details, both by the time the looper goes idle.
        assertEquals(Arrays.asList("initOver", "skus [gem, coin]"), calls);
        assertEquals(1, unityView().getChildCount());
        // After 250 ms of looper time the delayed splash removal has run and the game view is
        // empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(0, unityView().getChildCount());

        awaitEvent("Start");
        // The request header carries the channel as app id, the Android id from setUp, and version
        // 1.
        assertEquals("channel", lastRequest.getAppId());
        assertEquals("device-1", lastRequest.getDeviceId());
        assertEquals("1", lastRequest.getVersion());
        awaitEvent("Resume");
    }

    @Test
    public void buyItemAnswersEachOutcomeAndKeepsPayUser() throws Exception {
        start();
        initGame("interstitial", "rewarded");

        // An unknown sku fails without reaching the store. gem reaches the store, which here
        // answers with a user cancel.
        activity.BuyItem("unknown");
        activity.BuyItem("gem");
        shadowOf(Looper.getMainLooper()).idle();
        // subList(2, ...) skips the two entries initGame left behind.
        assertEquals(Arrays.asList("buy false the product was not found", "buy false user canceled"),
                calls.subList(2, calls.size()));
        // A failed or cancelled buy does not mark the user as paying.
        assertFalse(activity.IsPayUser());

        // The store reports a paid purchase: this test plays Google Play's part.
        PurchasesUpdatedListener store = (PurchasesUpdatedListener) field(field(activity, "mBillingClient"), "listener");
        // The listener is the one the activity gave its billing client, so calling it delivers the
        // purchase as the store would.
        store.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, ""),
                Collections.singletonList(new Purchase("gem", "token-1", Purchase.PurchaseState.PURCHASED)));
        shadowOf(Looper.getMainLooper()).idle();
        // A paid purchase answers with the sku as its message, sets the pay-user flag, and is
        // reported as a BuyItem event with the sku as JSON.
        assertEquals("buy true gem", calls.get(calls.size() - 1));
        assertTrue(activity.IsPayUser());
        assertEquals("{\"sku\":\"gem\"}", awaitEvent("BuyItem").getString("eventValue"));

        // Once the activity is destroyed, BuyItem answers service unavailable at once. A new
        // activity still reports a paying user, so the flag outlives the activity.
        controller.pause().stop().destroy();
        activity.BuyItem("gem");
        assertEquals("buy false service unavailable on device", calls.get(calls.size() - 1));
        start();
        assertTrue(activity.IsPayUser());
    }

    @Test
    public void interstitialShowsClosesAndReloads() throws Exception {
        start();
        initGame("interstitial", "rewarded");
        // With a unit id given, the interstitial is loaded by the end of initGame.
        assertTrue(activity.IsInterstitialLoaded());

        activity.ShowInterstitial("level_end");
        // The ad shows and closes inside ShowInterstitial, so the close callback is already
        // recorded and a new ad is already loaded.
        assertEquals("interstitialClosed", calls.get(calls.size() - 1));
        assertTrue(activity.IsInterstitialLoaded());
        awaitEvent("InterstitialAdShowed");
        // The close event's value carries how long the ad was on screen, under showTime.
        assertTrue(awaitEvent("InterstitialAdClosed").getString("eventValue").contains("showTime"));

        setField(activity, "mInterstitialAd", null);
        // With no ad loaded, the call gives no close callback but starts a load, so an ad is
        // loaded again afterwards.
        activity.ShowInterstitial("level_end");
        assertTrue(activity.IsInterstitialLoaded());
        assertEquals(1, Collections.frequency(calls, "interstitialClosed"));

        // The ad fails to show: this test plays the ads SDK's part.
        ((FullScreenContentCallback) field(field(activity, "mInterstitialAd"), "callback"))
                .onAdFailedToShowFullScreenContent(new AdError("app not in foreground"));
        // A failed show counts as a close for the game and triggers another load.
        assertEquals(2, Collections.frequency(calls, "interstitialClosed"));
        assertTrue(activity.IsInterstitialLoaded());
    }

    @Test
    public void rewardedVideoGivesRewardAndReloads() throws Exception {
        start();
        // An empty interstitial id leaves the interstitial unloaded, while the rewarded ad still
        // loads.
        initGame("", "rewarded");
        assertFalse(activity.IsInterstitialLoaded());
        assertTrue(activity.IsRewardedVideoLoaded());

        activity.ShowRewardedVideo("double_coins");
        // The rewarded ad finishes inside the call with the reward earned, then reloads.
        assertEquals("rewardedClosed true", calls.get(calls.size() - 1));
        assertTrue(activity.IsRewardedVideoLoaded());
        awaitEvent("ShowRewardedAdShowed");
        assertTrue(awaitEvent("RewardedAdClosed").getString("eventValue").contains("\"getReward\":true"));

        setField(activity, "mRewardedAd", null);
        // LoadAllAds replaces the rewarded ad that was cleared.
        activity.LoadAllAds();
        assertTrue(activity.IsRewardedVideoLoaded());

        // The ad fails to show: this test plays the ads SDK's part.
        ((FullScreenContentCallback) field(field(activity, "mRewardedAd"), "callback"))
                .onAdFailedToShowFullScreenContent(new AdError("app not in foreground"));
        // A failed show reports a close without reward, and a new ad is loaded.
        assertEquals("rewardedClosed false", calls.get(calls.size() - 1));
        assertTrue(activity.IsRewardedVideoLoaded());
    }

    @Test
    public void fullHouseAdOpensStoreAndReportsClickAndClose() throws Exception {
        start();
        HouseAdsController houseAds = (HouseAdsController) field(activity, "mHouseAdsController");
        // The image is saved under package_full1_id, the key a portrait config entry maps to. It
        // must exist before the ad counts as loaded.
        FileUtil.saveBitmapInternal(activity, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "com.other.game_full1_x");
        // Config entries are [package, id, weight].
        houseAds.UpdateAdConfig("{\"fullAds\":[[\"com.other.game\",\"x\",2]]}");
        initGame("interstitial", "rewarded");
        assertTrue(activity.IsFullHouseAdLoaded());

        activity.ShowFullHouseAd("menu");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ImageView adView = dialog.findViewById(R.id.brivibex_adImageView);
        // The dialog's image view holds the decoded image.
        assertNotNull(adView.getDrawable());
        awaitEvent("HouseFullAdShowed");

        // Clicking the image opens the advertised package's store page and reports the ad key.
        adView.performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.other.game", store.getDataString());
        assertEquals("{\"ad\":\"com.other.game_full1_x\"}", awaitEvent("HouseFullAdClick").getString("eventValue"));

        dialog.findViewById(R.id.brivibex_closeBtn).performClick();
        // The dialog is gone only after the looper runs. The close event carries the ad key and a
        // non-empty showTime.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        JSONObject closed = new JSONObject(awaitEvent("HouseFullAdClosed").getString("eventValue"));
        assertEquals("com.other.game_full1_x", closed.getString("ad"));
        assertFalse(closed.getString("showTime").isEmpty());

        // The next pick's image is still being written and does not decode: the shown ad stays the one clicked.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        FileUtil.saveFileInternal(activity, "partial", "com.new.game_full1_y");
        houseAds.UpdateAdConfig("{\"fullAds\":[[\"com.other.game\",\"x\",2],[\"com.new.game\",\"y\",1]]}");
        activity.ShowFullHouseAd("menu");
        adView.performClick();
        // The click still opens the store page of com.other.game.
        assertEquals("market://details?id=com.other.game", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void umengCallsReachUmeng() throws Exception {
        start();
        initGame("interstitial", "rewarded");
        // Each call is matched by the message it logs under the Umeng tag.
        activity.UMEvent("shop");
        activity.UMEvent("shop", "menu");
        activity.UMEvent("shop", new HashMap<>(Collections.singletonMap("level", "3")));
        activity.UMStartLevel("l3");
        activity.UMFinishLevel("l3");
        activity.UMFailLevel("l4");
        activity.UMPay(0.99, 100, 21);
        activity.UMPay(1.99, "sword", 2, 50, 21);
        // An event sent through the data-collect controller also reaches Umeng, with its value as
        // the label.
        activity.mDataCollectController.SendUMEvent("server_event", "v");

        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Umeng")) {
            logged.add(item.msg);
        }
        // containsAll ignores order and any other lines. The int coin 100 is logged as 100.0.
        assertTrue(logged.containsAll(Arrays.asList("onEvent shop", "onEvent shop label=menu",
                "onEvent shop map={level=3}", "startLevel l3", "finishLevel l3", "failLevel l4",
                "pay money=0.99 coin=100.0 source=21",
                "pay money=1.99 item=sword amount=2 price=50.0 source=21", "onEvent server_event label=v")));
    }

    @Test
    public void rateUsOpensStoreOrToastsWhenNoMarket() {
        start();
        // With a store available, RateUs opens this app's store page and sets the flag. A new
        // activity still reads the flag as set.
        activity.RateUs();
        assertEquals("market://details?id=" + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.IsRateUs());
        controller.pause().stop().destroy();
        start();
        assertTrue(activity.IsRateUs());

        // commit writes at once, so the next activity starts with rate-us unset.
        RuntimeEnvironment.getApplication().getSharedPreferences("preference_file_key", Context.MODE_PRIVATE)
                .edit().clear().commit();
        // From here startActivity throws when no activity handles the intent, which is the
        // missing-market case the toast reports.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        start();
        activity.RateUs();
        assertEquals("Market Not Found", ShadowToast.getTextOfLatestToast());
        // A failed store launch leaves rate-us unset.
        assertFalse(activity.IsRateUs());
    }

    @Test
    public void pauseIsReportedBackFinishesAndDestroyEndsBilling() throws Exception {
        start();
        initGame("interstitial", "rewarded");
        controller.pause();
        // Pausing sends a Pause event whose value includes resumeTime.
        assertTrue(awaitEvent("Pause").getString("eventValue").contains("resumeTime"));

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        BillingClient billing = (BillingClient) field(activity, "mBillingClient");
        // Destroying the activity ends the billing connection, so the client it held is no longer
        // ready.
        controller.destroy();
        assertFalse(billing.isReady());
    }
}
