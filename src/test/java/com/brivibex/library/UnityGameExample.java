/*
 * Plays one full game session under Robolectric and prints each game callback and state query to
 * stdout. It asserts nothing, so its output is the record of a run. A DataCollectServer receives
 * the uploads. settle runs after each step that sends events, so uploads finish before the next
 * step. With debug on and ShadowLog streamed to stdout, the plug-in's log lines appear between the
 * game lines.
 */
package com.brivibex.library;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import datacollect.DataCollectServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part and no more: Android (Robolectric) launches BriviBexActivity, then this calls
 * the plug-in's C# surface once each, as the game's scripts would. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
    @Test
    public void playAsUnityWould() throws Exception {
        // Robolectric log calls are printed to stdout next to the game lines.
        ShadowLog.stream = System.out;
        // A device has an Android id; Robolectric's settings start without one.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "example-device-id");
        // Both flags are static: one turns on debug log lines, the other turns on event upload.
        BriviBexActivity.isDebug = true;
        BriviBexActivity.isDataCollect = true;
        // Uploads go to getUrl(), and what arrives is kept in getEvents(), which settle polls.
        DataCollectServer server = new DataCollectServer();

        ActivityController<BriviBexActivity> controller = Robolectric.buildActivity(BriviBexActivity.class).setup();
        BriviBexActivity activity = controller.get();
        ViewGroup unityView = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Right after setup the game view holds one child, the splash.
        System.out.println("game: splash shown: " + (unityView.getChildCount() == 1));

        activity.InitGame(new String[] {"gem_pack", "coin_pack"}, "interstitial-unit", "rewarded-unit",
                "", "", "", "example-channel", server.getUrl(), new BriviBexPluginCallback() {
                    public void onInitOver() {
                        System.out.println("game: onInitOver");
                    }

                    public void onSkuDetailsResponse(String[] skus, String[] prices) {
                        System.out.println("game: onSkuDetailsResponse " + Arrays.toString(skus) + " " + Arrays.toString(prices));
                    }

                    public void onBuyItemResponse(boolean isSuccess, String message) {
                        System.out.println("game: onBuyItemResponse(" + isSuccess + ", \"" + message + "\")");
                    }

                    public void onInterstitialAdClosed() {
                        System.out.println("game: onInterstitialAdClosed");
                    }

                    public void onRewardedAdClosed(boolean getReward) {
                        System.out.println("game: onRewardedAdClosed(" + getReward + ")");
                    }
                });
        settle(server);
        // The looper is moved 300 ms ahead, past the splash delay, so the splash removal has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        System.out.println("game: splash hidden: " + (unityView.getChildCount() == 0));
        settle(server);

        System.out.println("game: IsInterstitialLoaded " + activity.IsInterstitialLoaded());
        // Each ad shows and closes inside its call, and settle lets the show and close events
        // upload.
        activity.ShowInterstitial("level_end");
        settle(server);
        System.out.println("game: IsRewardedVideoLoaded " + activity.IsRewardedVideoLoaded());
        activity.ShowRewardedVideo("double_coins");
        settle(server);
        activity.LoadAllAds();
        activity.BuyItem("gem_pack");
        // Delivers the store's answer to the gem purchase before the unknown sku is tried.
        shadowOf(Looper.getMainLooper()).idle();
        activity.BuyItem("unknown_pack");
        System.out.println("game: IsPayUser " + activity.IsPayUser());
        System.out.println("game: IsFullHouseAdLoaded " + activity.IsFullHouseAdLoaded());
        activity.ShowFullHouseAd("menu");
        activity.UMEvent("open_shop");
        activity.UMEvent("open_shop", "from_menu");
        Map<String, String> map = new HashMap<>();
        map.put("level", "3");
        activity.UMEvent("open_shop", map);
        activity.UMStartLevel("level_3");
        activity.UMFinishLevel("level_3");
        activity.UMFailLevel("level_4");
        activity.UMPay(0.99, 100, 21);
        activity.UMPay(0.99, "sword", 1, 50, 21);
        activity.RateUs();
        // getNextStartedActivity returns the store intent RateUs started.
        System.out.println("game: store intent " + shadowOf(activity).getNextStartedActivity().getData());
        System.out.println("game: IsRateUs " + activity.IsRateUs());

        // Pause and resume each send an event, so each is settled before the next step.
        controller.pause();
        settle(server);
        controller.resume();
        settle(server);
        activity.onBackPressed();
        controller.destroy();
        // Stopping the server comes last, after destroy, so no upload is left without a receiver.
        server.stop();
    }

    /**
     * Waits, bounded, until the data-collect replacement has received nothing new for 300 ms, so that
     * no request is in flight. An event that came during a request waits in the plug-in's temp cache
     * and goes out with the next event.
     */
    private static void settle(DataCollectServer server) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // seen starts at -1, so the loop runs at least once. With 3 events the first pass sets
        // seen to 3 and sleeps; if the count is still 3 the loop ends, otherwise it runs again.
        int seen = -1;
        while (seen != server.getEvents().size() && System.currentTimeMillis() < end) {
            seen = server.getEvents().size();
            Thread.sleep(300);
        }
    }
}
