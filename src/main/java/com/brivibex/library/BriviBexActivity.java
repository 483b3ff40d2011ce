/*
 * Hosts the Unity player and bridges it to ads, Play billing and analytics. onCreate shows a
 * splash overlay, starts Umeng and restores persisted flags. Ads and billing stay inert until
 * InitGame stores SKUs, ad unit ids and the plugin callback, sets isInitGame, and runs InitAds and
 * InitBilling. Each ad type lives in one field that is cleared after use and reloaded from its own
 * callbacks. Billing caches SKU details for BuyItem and consumes each purchased item. Results
 * reach the game through BriviBexPluginCallback, while events go to DataCollectController when
 * data collection is on.
 */
package com.brivibex.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.chartboost.sdk.Chartboost;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;
import com.umeng.commonsdk.UMConfigure;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.brivibex.library.ads.FullHouseAdDialog;
import com.brivibex.library.ads.HouseAdsController;
import com.brivibex.library.analytics.DataCollectController;
import com.brivibex.library.analytics.DataCollectEventIds;
import com.brivibex.library.utils.BriviBexLog;
import com.brivibex.library.utils.BriviBexUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Extends UnityPlayerActivity so that the inherited mUnityPlayer view can host the splash overlay.
 * Most public methods post their work through runOnUiThread before they touch ads, billing or
 * views.
 */
public class BriviBexActivity extends UnityPlayerActivity {
    static final String TAG = BriviBexActivity.class.getName();

    /**
     * Splash overlay added in ShowSplash. Null means it was never added or has already been
     * removed, which lets HideSplash return early.
     */
    private ImageView mSplashView = null;

    /**
     * Ad unit ids stay empty until InitGame assigns them. Both loaders refuse to run before then
     * because of the isInitGame check, so these values are set before any request uses them.
     */
    private static String AdMobInterstitialId = "";
    private static String AdMobRewardedId = "";

    public static boolean isDebug = false;
    /**
     * Must be set before InitGame, because a DataCollectController is created only then. Every
     * event send in this class is guarded by a null check on that controller.
     */
    public static boolean isDataCollect = false;
    public static boolean isShowAllHouseAds = false;
    /**
     * Receives each purchase list processed by processPurchases through postValue. The value can
     * be null when a query or update carried no list.
     */
    public MutableLiveData<List<Purchase>> purchases = new MutableLiveData<>();
    /**
     * Map from SKU id to details, filled by querySkuDetails. BuyItem looks items up here, so a
     * purchase can only start after that query has posted a result. An OK response without a list
     * posts an empty map.
     */
    public MutableLiveData<Map<String, SkuDetails>> skusWithSkuDetails = new MutableLiveData<>();

    List<String> CONSUMABLE_SKUS = new ArrayList<>();
    List<String> SUBS_SKUS = new ArrayList<>();
    /**
     * Replaced by InitGame with a list view of the skus array. querySkuDetails requests exactly
     * these ids and uses their count as the expected number of results.
     */
    List<String> mInAppSkus = new ArrayList<>();

    /**
     * Both values are read in onCreate and passed to DataCollectController when InitGame creates
     * it.
     */
    private String mAndroidId = "";
    private int mVersionCode = 0;


    /**
     * Holds at most one loaded interstitial, and non-null means ready. LoadInterstitialAd skips
     * loading while it is set, and the full-screen callbacks reset it to null once the ad is
     * dismissed or fails to show.
     */
    private InterstitialAd mInterstitialAd;
    private RewardedAd mRewardedAd;
    /**
     * Prevents overlapping rewarded loads. It is set before RewardedAd.load and cleared in both
     * load callbacks, so a call made while a request is pending returns early.
     */
    boolean isLoadingRewardAd;

    /**
     * Created in InitBilling, so InitGame must run before BuyItem, queryPurchases, querySkuDetails
     * or launchBillingFlow, which use it directly.
     */
    private BillingClient mBillingClient;
    /**
     * Both objects are built in onCreate. The dialog uses the controller for its content, and
     * InitGame later hands the dialog the data-collection controller.
     */
    private FullHouseAdDialog mFullAdDialog;
    private HouseAdsController mHouseAdsController;
    /**
     * Private preferences file that holds the rate-us and pay-user booleans under the two keys
     * below.
     */
    private SharedPreferences mSharedPreferences;
    /**
     * Set by InitGame. Buy results, SKU prices, ad-closed notices and the init-done signal go back
     * to the game through it.
     */
    private BriviBexPluginCallback mBriviBexPluginCallback;

    /**
     * Non-null only when isDataCollect was true at InitGame. Every event send is skipped while it
     * is null.
     */
    DataCollectController mDataCollectController;

    private final String preferenceFileKey = "preference_file_key";
    private final String rateUsKey = "rate_us_key";
    private final String payUserKey = "pay_user_key";
    /**
     * Gate set by InitGame. InitAds, InitBilling and both ad loaders return at once while it is
     * false.
     */
    private boolean isInitGame = false;

    /**
     * In-memory copies of the persisted flags. The shown code only ever sets them to true:
     * isPayUser after a successful consume and isRateUs after the store opens, and each change is
     * written back to preferences.
     */
    private boolean isPayUser = false;
    private boolean isRateUs = false;

    /**
     * Reset to false when each rewarded show starts and set true by the earned-reward listener.
     * The dismiss callback reports it, so closing the ad before earning the reward yields false.
     */
    boolean getReward = false;
    /**
     * Timestamps that travel with later events. resumeTime is stamped on resume and sent with
     * pause. interstitialTime and rewardedAdTime are stamped when an ad shows and sent with its
     * close event. All three change only while data collection is active.
     */
    String resumeTime = "";
    private String interstitialTime = "";
    private String rewardedAdTime = "";


    /**
     * ShowSplash needs the inherited mUnityPlayer, which super.onCreate sets up, so it runs right
     * after. Umeng starts with automatic page collection, persisted flags are restored, and the
     * house-ad controller and dialog are built. Ads and billing are left for InitGame.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        BriviBexLog.Debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        ShowSplash();

        // 初始化 SDK
        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, null);
        // 选用 AUTO 页面采集模式
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);

        mSharedPreferences = getSharedPreferences(preferenceFileKey, Context.MODE_PRIVATE);
        isRateUs = mSharedPreferences.getBoolean(rateUsKey, false);
        isPayUser = mSharedPreferences.getBoolean(payUserKey, false);
        mAndroidId = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        BriviBexLog.Debug("mAndroidId:" + mAndroidId);
        // On NameNotFoundException the exception is only logged, and mVersionCode keeps its
        // initial 0.
        try {
            mVersionCode = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.toString());
        }

        mHouseAdsController = new HouseAdsController(this);
        mFullAdDialog = new FullHouseAdDialog(this, mHouseAdsController);

        BriviBexLog.Debug("mVersionCode:" + mVersionCode);
    }

    /**
     * Before InitGame the controller is null, so the first resume event is sent by the delayed
     * task in InitGame instead of here.
     */
    @Override
    public void onResume() {
        BriviBexLog.Debug(TAG, "onResume");
        super.onResume();

        if (mDataCollectController != null) {
            resumeTime = BriviBexUtils.GetCurrentTime();
            mDataCollectController.SendEvent(DataCollectEventIds.Event_Resume);
        }
    }

    /**
     * Sends the pause event with the resumeTime stamped at the most recent resume. That value is
     * an empty string if no resume was recorded after data collection began.
     */
    @Override
    public void onPause() {
        BriviBexLog.Debug(TAG, "onPause");
        super.onPause();

        if (mDataCollectController != null) {
            Map<String, String> map = new HashMap<>();
            map.put("resumeTime", resumeTime);
            mDataCollectController.SendEvent(DataCollectEventIds.Event_Pause, new JSONObject(map).toString());
        }
    }

    @Override
    protected void onDestroy() {
        BriviBexLog.Debug(TAG, "onDestroy");
        super.onDestroy();

        // Only a client that reached the ready state is closed. A client that never connected is
        // left alone.
        if (mBillingClient != null && mBillingClient.isReady()) {
            BriviBexLog.Debug(TAG, "BillingClient can only be used once -- closing connection");
            // BillingClient can only be used once.
            // After calling endConnection(), we must create a new BillingClient.
            mBillingClient.endConnection();
        }
    }

    /**
     * Chartboost gets the back press first. The activity's normal back handling runs only when
     * Chartboost.onBackPressed returns false.
     */
    @Override
    public void onBackPressed() {
        if (Chartboost.onBackPressed()) {
            return;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Starts Mobile Ads initialization, whose callback only logs each adapter's description and
     * latency. LoadAds is then called at once, without waiting for that callback.
     */
    private void InitAds() {
        if(!isInitGame)
        {
            BriviBexLog.Debug(TAG, "InitAds Please initGame");
            return;
        }

        MobileAds.initialize(
            this,
            new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                    for (String adapterClass : statusMap.keySet()) {
                        AdapterStatus status = statusMap.get(adapterClass);
                        BriviBexLog.Debug(
                                TAG, String.format(
                                    "Adapter name: %s, Description: %s, Latency: %d",
                                    adapterClass, status.getDescription(), status.getLatency()));
                    }
                }
            });

        LoadAds();
    }

    /**
     * Builds the single BillingClient with a purchases listener and pending purchases enabled,
     * then connects. The listener sends OK and already-owned results into processPurchases and
     * reports cancellations or missing lists to the game. Developer errors and other codes are
     * only logged, and a service disconnection is only logged as well.
     */
    private void InitBilling() {
        BriviBexLog.Debug(TAG, "InitBilling");
        if(!isInitGame)
        {
            BriviBexLog.Debug(TAG, "InitBilling Please initGame");
            return;
        }

        mBillingClient = BillingClient.newBuilder(this)
            .setListener(new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
                    if (billingResult == null) {
                        BriviBexLog.Debug(TAG, "onPurchasesUpdated: null BillingResult");
                        return;
                    }

                    int responseCode = billingResult.getResponseCode();
                    String debugMessage = billingResult.getDebugMessage();
                    BriviBexLog.Debug(TAG, "onPurchasesUpdated: $responseCode $debugMessage");

                    switch (responseCode) {
                        case BillingClient.BillingResponseCode.OK:
                            // An OK result with no list first posts null through
                            // processPurchases(null), then reports a failed purchase to the game.
                            if (purchases == null) {
                                BriviBexLog.Debug(TAG, "onPurchasesUpdated: null purchase list");
                                processPurchases(null);

                                UnityPlayer.currentActivity.runOnUiThread(() -> mBriviBexPluginCallback.onBuyItemResponse(false, "null purchase list"));
                                return;
                            } else {
                                processPurchases(purchases);
                            }

                            break;
                        case BillingClient.BillingResponseCode.USER_CANCELED:
                            if(mBriviBexPluginCallback != null) {
                                UnityPlayer.currentActivity.runOnUiThread(() -> mBriviBexPluginCallback.onBuyItemResponse(false, "user canceled"));
                            }
                            BriviBexLog.Debug(TAG, "onPurchasesUpdated: User canceled the purchase");
                            break;
                        case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                            BriviBexLog.Debug(TAG, "onPurchasesUpdated: The user already owns this item");
                            // For ITEM_ALREADY_OWNED the returned list is processed. Any item
                            // still in the PURCHASED state is therefore consumed and reported as a
                            // successful buy from the consume callback. Without a list the game
                            // gets a failure instead.
                            UnityPlayer.currentActivity.runOnUiThread(() -> {
                                if(purchases == null) {
                                    mBriviBexPluginCallback.onBuyItemResponse(false, "The user already owns this item");
                                }else {
                                    processPurchases(purchases);
                                }
                            });
                            break;
                        case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                            BriviBexLog.Debug(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                                    "does not recognize the configuration. If you are just getting started, " +
                                    "make sure you have configured the application correctly in the " +
                                    "Google Play Console. The SKU product ID must match and the APK you " +
                                    "are using must be signed with release keys."
                            );
                            break;
                        default:
                            break;
                    }
                }
            }
        ).enablePendingPurchases().build();

        // A freshly built client is not ready yet, so this branch starts the connection.
        if(!mBillingClient.isReady()) {
            BriviBexLog.Debug(TAG, "BillingClient: Start connection...");
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    int responseCode = billingResult.getResponseCode();
                    String debugMessage = billingResult.getDebugMessage();
                    BriviBexLog.Debug(TAG, "onBillingSetupFinished: " + responseCode + " " + debugMessage);
                    // SKU details and owned purchases are queried only after an OK setup. The
                    // detail query is asynchronous, while queryPurchases returns its result
                    // directly.
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        querySkuDetails();
                        queryPurchases();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    BriviBexLog.Debug(TAG, "onBillingServiceDisconnected");
                }
            });
        }
    }

    /**
     * Requests both ad types. Each loader returns early if its ad is already held, so when one ad
     * is ready this call only fetches the other.
     */
    private void LoadAds() {
        LoadInterstitialAd();
        LoadRewardedAd();
    }

    /**
     * Loads one interstitial when none is held. On load it stores the ad and installs callbacks.
     * Dismissal or a failed show clears the field, tells the game the ad closed and reloads, so a
     * fresh ad is requested after every use. A load failure only logs and leaves the field null
     * until LoadAds or ShowInterstitial runs again.
     */
    public void LoadInterstitialAd() {
        BriviBexLog.Debug(TAG, "LoadInterstitialAd: " + AdMobInterstitialId);
        if(!isInitGame)
        {
            BriviBexLog.Debug(TAG, "Please initGame");
            return;
        }

        if (mInterstitialAd != null) {
            BriviBexLog.Debug(TAG, "the interstitial ad was ready yet");
            return;
        }

        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(
            this, AdMobInterstitialId, adRequest,
            new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                    // The mediation adapter name is captured here and reused by this ad's show and
                    // close events.
                    String mediationAdapterClassName = interstitialAd.getResponseInfo().getMediationAdapterClassName();
                    BriviBexLog.Debug(TAG, "InterstitialAd AdLoaded: " + mediationAdapterClassName);
                    // The mInterstitialAd reference will be null until
                    // an ad is loaded.
                    mInterstitialAd = interstitialAd;

                    mInterstitialAd.setFullScreenContentCallback(
                        new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                mInterstitialAd = null;
                                BriviBexLog.Debug(TAG, "The InterstitialAd was dismissed.");

                                if(mBriviBexPluginCallback != null) {
                                    UnityPlayer.currentActivity.runOnUiThread(() -> mBriviBexPluginCallback.onInterstitialAdClosed());
                                }
                                if(mDataCollectController != null) {
                                    Map<String, String> map = new HashMap<>();
                                    map.put("showTime", interstitialTime);
                                    map.put("mediationAdapter", mediationAdapterClassName);
                                    mDataCollectController.SendEvent(DataCollectEventIds.Event_InterstitialAdClosed, new JSONObject(map).toString());
                                }

                                // Reloading from the dismiss callback keeps one interstitial ready
                                // for the next ShowInterstitial.
                                LoadInterstitialAd();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                mInterstitialAd = null;
                                BriviBexLog.Debug(TAG, "The InterstitialAd failed to show.");
                                if(mBriviBexPluginCallback != null) {
                                    UnityPlayer.currentActivity.runOnUiThread(() -> mBriviBexPluginCallback.onInterstitialAdClosed());
                                }
                                LoadInterstitialAd();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                BriviBexLog.Debug(TAG, "The InterstitialAd was shown.");
                                if(mDataCollectController != null) {
                                    // The show time is stored only when data collection is on. The
                                    // dismiss callback reads it back for the close event.
                                    interstitialTime = BriviBexUtils.GetCurrentTime();
                                    Map<String, String> map = new HashMap<>();
                                    map.put("mediationAdapter", mediationAdapterClassName);
                                    mDataCollectController.SendEvent(DataCollectEventIds.Event_InterstitialAdShowed, new JSONObject(map).toString());
                                }

                            }
                        }
                    );
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                    // Handle the error
                    BriviBexLog.Debug(TAG, adError.getMessage());
                    mInterstitialAd = null;
                }
            }
        );

    }

    /**
     * Follows the same single-slot pattern as the interstitial, with isLoadingRewardAd added.
     * Dismissal reports getReward to the game and to data collection. A failed show reports a
     * close with no reward. Both paths clear mRewardedAd and request a new ad.
     */
    private void LoadRewardedAd() {
        BriviBexLog.Debug(TAG, "LoadRewardedAd :" + AdMobRewardedId);
        if(!isInitGame)
        {
            BriviBexLog.Debug(TAG, "Please initGame");
            return;
        }

        if (mRewardedAd != null) {
            BriviBexLog.Debug(TAG, "the reward ad was ready yet");
            return;
        }
        if (isLoadingRewardAd) {
            BriviBexLog.Debug(TAG, "the reward ad is loading");
            return;
        }
        // Set before the request so that a call arriving before either callback stops at the check
        // above.
        isLoadingRewardAd = true;
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(this, AdMobRewardedId,
            adRequest, new RewardedAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                    BriviBexLog.Debug(TAG, adError.getMessage());
                    mRewardedAd = null;
                    isLoadingRewardAd = false;
                }

                @Override
                public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                    mRewardedAd = rewardedAd;
                    String mediationAdapterClassName = rewardedAd.getResponseInfo().getMediationAdapterClassName();
                    BriviBexLog.Debug(TAG, "InterstitialAd AdLoaded: " + mediationAdapterClassName);
                    isLoadingRewardAd = false;
                    mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Called when ad is shown.
                            BriviBexLog.Debug(TAG, "RewardedAd onAdShowedFullScreenContent");
                            if(mDataCollectController != null) {
                                rewardedAdTime = BriviBexUtils.GetCurrentTime();
                                Map<String, String> map = new HashMap<>();
                                map.put("mediationAdapter", mediationAdapterClassName);
                                mDataCollectController.SendEvent(DataCollectEventIds.Event_RewardedAdShowed, new JSONObject(map).toString());
                            }
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // Called when ad fails to show.
                            BriviBexLog.Debug(TAG, "RewardedAd onAdFailedToShowFullScreenContent");
                            mRewardedAd = null;
                            if(mBriviBexPluginCallback != null) {
                                UnityPlayer.currentActivity.runOnUiThread(() -> mBriviBexPluginCallback.onRewardedAdClosed(false));
                            }
                            LoadRewardedAd();
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Called when ad is dismissed.
                            // Set the ad reference to null so the ad is not shown again.
                            mRewardedAd = null;
                            BriviBexLog.Debug(TAG, "RewardedAd onAdDismissedFullScreenContent");
                            if(mBriviBexPluginCallback != null) {
                                // Reports the reward flag for this show. ShowRewardedVideo set it
                                // to false when the show began, so it is true only if the
                                // earned-reward listener fired.
                                UnityPlayer.currentActivity.runOnUiThread(() -> mBriviBexPluginCallback.onRewardedAdClosed(getReward));
                            }

                            if(mDataCollectController != null) {
                                Map<String, Object> map = new HashMap<>();
                                map.put("getReward", getReward);
                                map.put("showTime", rewardedAdTime);
                                map.put("mediationAdapter", mediationAdapterClassName);
                                mDataCollectController.SendEvent(DataCollectEventIds.Event_RewardedAdClosed, new JSONObject(map).toString());
                            }

                            LoadRewardedAd();
                        }
                    });
                }
            });
    }

    /**
     * Adds a full-screen image view over the Unity view. Its background is the drawable named
     * splash, looked up at runtime; if none exists, getIdentifier returns 0 and the view gets no
     * background. On KitKat and later the real display size is used, which includes any system bar
     * area. Older versions use the usable size.
     */
    private void ShowSplash() {
        mSplashView = new ImageView(this);

        int id = getResources().getIdentifier("splash", "drawable", getPackageName());
        mSplashView.setBackgroundResource(id);
        mSplashView.setScaleType(ImageView.ScaleType.CENTER);
        WindowManager manager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point outPoint = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 可能有虚拟按键的情况
            display.getRealSize(outPoint);
        } else {
            // 不可能有虚拟按键
            display.getSize(outPoint);
        }
        BriviBexLog.Debug(TAG, "ShowSplash RealSize:" + outPoint);
        mUnityPlayer.addView(mSplashView, outPoint.x, outPoint.y);
    }

    /**
     * Fetches owned in-app purchases in one call. It passes the list to processPurchases, or
     * passes null when either the result or its list is missing.
     */
    public void queryPurchases() {
        if (!mBillingClient.isReady()) {
            BriviBexLog.Debug(TAG, "queryPurchases: BillingClient is not ready");
        }
        BriviBexLog.Debug(TAG, "queryPurchases: INAPP");
        Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (result == null) {
            BriviBexLog.Debug(TAG, "queryPurchases: null purchase result");
            processPurchases(null);
        } else {
            if (result.getPurchasesList() == null) {
                BriviBexLog.Debug(TAG, "queryPurchases: null purchase list");
                processPurchases(null);
            } else {
                processPurchases(result.getPurchasesList());
            }
        }
    }

    /**
     * Posts the list to purchases, logs acknowledgement counts, and consumes each purchase in the
     * PURCHASED state; pending ones are only logged. Success reaches the game only from the
     * consume callback. Example: a list with one purchased and one pending item posts both items,
     * consumes the first, and on an OK consume sends onBuyItemResponse(true, its sku) and a
     * BuyItem event.
     */
    private void processPurchases(List<Purchase> purchasesResult) {
        if (purchasesResult != null) {
            BriviBexLog.Debug(TAG, "processPurchases: " + purchasesResult.size() + " purchase(s)");
        } else {
            BriviBexLog.Debug(TAG, "processPurchases: with no purchases");
        }

        if (isUnchangedPurchaseList(purchasesResult)) {
            BriviBexLog.Debug(TAG, "processPurchases: Purchase list has not changed");
            return;
        }
        purchases.postValue(purchasesResult);

        if (purchasesResult != null) {
            logAcknowledgementStatus(purchasesResult);
        }

        // A null list stops here after null has been posted, so no consumption runs.
        if (purchasesResult == null) {
            return;
        }

        for (Purchase purchase : purchasesResult) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            BriviBexLog.Debug(TAG, "Consume Response: " + purchaseToken);
                            // The pay-user flag and the success report sit inside the callback
                            // check. With no callback set, a successful consume is neither
                            // persisted nor reported.
                            if(mBriviBexPluginCallback != null) {
                                isPayUser = true;
                                mSharedPreferences.edit().putBoolean(payUserKey, true).apply();
                                // purchase is captured from the loop variable, so each listener
                                // reports its own SKU.
                                UnityPlayer.currentActivity.runOnUiThread(() ->  mBriviBexPluginCallback.onBuyItemResponse(true, purchase.getSku()));
                                if(mDataCollectController != null) {
                                    Map<String, String> map = new HashMap<>();
                                    map.put("sku", purchase.getSku());
                                    mDataCollectController.SendEvent(DataCollectEventIds.Event_BuyItem, new JSONObject(map).toString());
                                }
                            }
                        } else {
                            BriviBexLog.Debug(TAG, "Consume Response: " + billingResult.getDebugMessage());
                        }
                    }
                };

                mBillingClient.consumeAsync(consumeParams, listener);
            }
            else {
                BriviBexLog.Debug(TAG, "Received a pending purchase of SKU: ${purchase.sku}");
            }
        }
    }

    /**
     * Counts are for the log only. Example: three purchases with one acknowledged log
     * acknowledged=1 unacknowledged=2.
     */
    private void logAcknowledgementStatus(List<Purchase> purchasesResult) {
        int ack_yes = 0;
        int ack_no = 0;
        for (Purchase purchase : purchasesResult) {
            if (purchase.isAcknowledged()) {
                ack_yes++;
            } else {
                ack_no++;
            }
        }
        BriviBexLog.Debug(TAG, "logAcknowledgementStatus: acknowledged=" + ack_yes +
                " unacknowledged=" + ack_no);
    }

    private boolean isUnchangedPurchaseList(List<Purchase> purchasesResult) {
        // Always treats the list as changed.
        return false;
    }

    /**
     * Requests in-app details for mInAppSkus. On OK it builds a SKU-to-details map and posts it
     * for BuyItem. It compares the map's size with the requested count for logging, then hands
     * parallel sku and price arrays to the callback in the order the details came back. Error
     * codes are only logged and leave skusWithSkuDetails unchanged.
     */
    public void querySkuDetails() {
        SkuDetailsParams inAppParams = SkuDetailsParams.newBuilder()
                .setType(BillingClient.SkuType.INAPP)
                .setSkusList(mInAppSkus)
                .build();
        BriviBexLog.Debug(TAG, "querySkuDetailsAsync");
        mBillingClient.querySkuDetailsAsync(inAppParams, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult == null) {
                    BriviBexLog.Debug(TAG, "onSkuDetailsResponse: null BillingResult");
                    return;
                }

                int responseCode = billingResult.getResponseCode();
                String debugMessage = billingResult.getDebugMessage();
                switch (responseCode) {
                    case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    case BillingClient.BillingResponseCode.ERROR:
                    case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                    case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                    case BillingClient.BillingResponseCode.USER_CANCELED:
                        BriviBexLog.Debug(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                        break;
                    case BillingClient.BillingResponseCode.OK:
                        BriviBexLog.Debug(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);

                        int expectedSkuCount = mInAppSkus.size();
                        if (skuDetailsList == null) {
                            // With a null list an empty map is posted, so every BuyItem fails with
                            // product not found, and the game's SKU callback is not called.
                            skusWithSkuDetails.postValue(Collections.<String, SkuDetails>emptyMap());
                            BriviBexLog.Debug(TAG, "onSkuDetailsResponse: " +
                                    "Expected " + expectedSkuCount + ", " +
                                    "Found null SkuDetails. " +
                                    "Check to see if the SKUs you requested are correctly published " +
                                    "in the Google Play Console.");
                        } else {
                            Map<String, SkuDetails> newSkusDetailList = new HashMap<String, SkuDetails>();

                            // The arrays are sized by the requested count, and slots past the
                            // returned details stay null. Example: three ids requested and two
                            // returned give sku = [a, b, null].
                            String[] sku = new String[expectedSkuCount];
                            String[] price = new String[expectedSkuCount];
                            int i = 0;
                            for(SkuDetails details : skuDetailsList) {
                                newSkusDetailList.put(details.getSku(), details);

                                BriviBexLog.Debug(TAG, details.getSku() + " : " + details.getPrice());
                                sku[i] = details.getSku();
                                price[i] = details.getPrice();
                                i++;
                            }

                            skusWithSkuDetails.postValue(newSkusDetailList);
                            int fetchedSkuCount = newSkusDetailList.size();
                            if (fetchedSkuCount == expectedSkuCount) {
                                BriviBexLog.Debug(TAG, "onSkuDetailsResponse: Found " + fetchedSkuCount + " SkuDetails");
                            } else {
                                BriviBexLog.Debug(TAG, "onSkuDetailsResponse: " +
                                        "Expected " + expectedSkuCount + ", " +
                                        "Found " + fetchedSkuCount + " SkuDetails. " +
                                        "Check to see if the SKUs you requested are correctly published " +
                                        "in the Google Play Console.");
                            }

                            // Unlike most callback uses in this class, this call is made directly
                            // from the listener and is not posted through runOnUiThread.
                            if(mBriviBexPluginCallback != null) {
                                mBriviBexPluginCallback.onSkuDetailsResponse(sku, price);
                            }
                        }
                        break;
                    default:
                        BriviBexLog.Debug(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                }
            }
        });
    }

    /**
     * Opens the Play purchase screen and returns only its immediate response code. The purchase
     * outcome arrives later in the purchases listener set up in InitBilling.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.getSku();
        String oldSku = params.getOldSku();
        BriviBexLog.Debug(TAG, "launchBillingFlow: sku: " + sku + ", oldSku: " + oldSku);

        if (!mBillingClient.isReady()) {
            BriviBexLog.Debug(TAG, "launchBillingFlow: BillingClient is not ready");
        }

        BillingResult billingResult = mBillingClient.launchBillingFlow(activity, params);
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        BriviBexLog.Debug(TAG, "launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);

        return responseCode;
    }

    /**
     * Acknowledges a purchase by its token. The response is only logged.
     */
    public void acknowledgePurchase(String purchaseToken) {
        BriviBexLog.Debug(TAG, "acknowledgePurchase");
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build();

        this.mBillingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                String debugMessage = billingResult.getDebugMessage();
                BriviBexLog.Debug(TAG, "acknowledgePurchase: " + responseCode + " " + debugMessage);
            }
        });
    }


    //region 提供给C#调用
    public void HideSplash() {
        // Returns early when no splash is present. Otherwise removal and clearing are posted to
        // the UI thread, where view changes are made.
        BriviBexLog.Debug(TAG, "HideSplash");
        if (mSplashView == null) {
            return;
        }
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            mUnityPlayer.removeView(mSplashView);
            mSplashView = null;
        });
    }

    /**
     * Runs the whole setup on the UI thread. It creates the data-collection controller if enabled
     * and wires it into the house-ad dialog, stores SKUs, ad ids and the callback, then starts ads
     * and billing. The game is told init is over right away, before ads load or billing connects.
     * After 250 ms the splash is removed and, if data collection is on, the first resume event is
     * sent, because onResume ran before the controller existed.
     */
    public void InitGame(String[] skus, String interstitialUnitAdId, String rewardedVideoAdUnitId, String facebookPlacementId, String amazonAppKey, String amazonSlotUUID, String gameChannel, String dataCollectLicenseId, final BriviBexPluginCallback brivibexPluginCallback) {
        BriviBexActivity.this.runOnUiThread(() -> {
            BriviBexLog.Debug(TAG, "InitGame");
            // Must be set before InitAds and InitBilling, which return at once while it is false.
            isInitGame = true;
            if(isDataCollect) {
                mDataCollectController = new DataCollectController(UnityPlayer.currentActivity, dataCollectLicenseId, dataCollectLicenseId, gameChannel, mAndroidId, "" + mVersionCode);
                mFullAdDialog.setDataCollectController(mDataCollectController);
            }
            mInAppSkus = Arrays.asList(skus);
            AdMobInterstitialId = interstitialUnitAdId;
            AdMobRewardedId = rewardedVideoAdUnitId;
            mBriviBexPluginCallback = brivibexPluginCallback;
            InitAds();
            InitBilling();
            if(mDataCollectController != null) {
                mDataCollectController.SendEvent(DataCollectEventIds.Event_Start);
            }

            UnityPlayer.currentActivity.runOnUiThread(() -> mBriviBexPluginCallback.onInitOver());

            //延迟调用HideSplash
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    HideSplash();

                    if(mDataCollectController != null) {
                        resumeTime = BriviBexUtils.GetCurrentTime();
                        mDataCollectController.SendEvent(DataCollectEventIds.Event_Resume);
                    }
                }
            }, 250);
        });
    }

    /**
     * Looks up cached details for the item id and launches the purchase flow. It fails at once
     * through the callback if the client is not connected, or if the id is not in
     * skusWithSkuDetails, for example an id missing from InitGame's list or a detail query that
     * has not finished. Success is reported later by the consume callback.
     */
    public void BuyItem(final String item) {
        BriviBexLog.Debug(TAG, "BuyItem: " + item);

        UnityPlayer.currentActivity.runOnUiThread(() -> {
            if(!mBillingClient.isReady()) {
                mBriviBexPluginCallback.onBuyItemResponse(false, "service unavailable on device");
                return ;
            }

            SkuDetails skuDetails = null;
            if(skusWithSkuDetails.getValue() != null){
                skuDetails = skusWithSkuDetails.getValue().get(item);
            }

            if(skuDetails == null) {
                mBriviBexPluginCallback.onBuyItemResponse(false, "the product was not found");
                return ;
            }


            BillingFlowParams params = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();

            if (params != null) {
                launchBillingFlow(BriviBexActivity.this, params);
            }
        }
        );
    }

    /**
     * True only while a loaded interstitial is held. It turns false as soon as the ad is dismissed
     * or fails to show, and stays false until the reload completes.
     */
    public boolean IsInterstitialLoaded() {
        return mInterstitialAd != null;
    }

    /**
     * Shows the held interstitial; placement is only logged. With no ad held it starts loading
     * both types and sends no closed callback, so the caller hears nothing back for this request.
     */
    public void ShowInterstitial(String placement) {
        BriviBexLog.Debug(TAG, "ShowInterstitial:" + placement);
        runOnUiThread(() -> {
            if (mInterstitialAd != null) {
                mInterstitialAd.show(BriviBexActivity.this);
            } else {
                BriviBexLog.Debug(TAG, "The interstitial ad wasn't ready yet.");
                LoadAds();
            }
        });
    }

    public boolean IsFullHouseAdLoaded() {
        return mFullAdDialog.isHaveAd();
    }

    /**
     * Shows the house-ad dialog, with the placement as its position, only when the dialog reports
     * an ad; otherwise it only logs.
     */
    public void ShowFullHouseAd(String placement) {
        BriviBexLog.Debug(TAG, "ShowFullHouseAd:" + placement);
        runOnUiThread(() -> {
            if(mFullAdDialog.isHaveAd()) {
                mFullAdDialog.setAdPos(placement);
                mFullAdDialog.show();
            }
            else {
                BriviBexLog.Debug(TAG, "No Ads");
            }
        });
    }

    public boolean IsRewardedVideoLoaded() {
        return mRewardedAd != null;
    }

    /**
     * Resets getReward and then shows the held rewarded ad; the earned-reward listener only flips
     * getReward to true. With no ad held it starts loading and returns without notifying the game.
     */
    public void ShowRewardedVideo(String placement) {
        BriviBexLog.Debug(TAG, "ShowRewardedVideo: " + placement);
        runOnUiThread(() -> {
            if( mRewardedAd == null) {
                BriviBexLog.Debug(TAG, "The rewarded ad wasn't ready yet.");
                LoadAds();
                return;
            }
            getReward = false;
            mRewardedAd.show(this, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    // Handle the reward.
                    BriviBexLog.Debug(TAG, "The user earned the reward.");
                    int rewardAmount = rewardItem.getAmount();
                    String rewardType = rewardItem.getType();
                    getReward = true;
                }
            });
        });
    }

    /**
     * Posts LoadAds to the UI thread. For each ad type already held, or for a rewarded load
     * already in flight, the call does nothing.
     */
    public void LoadAllAds() {
        runOnUiThread(() -> {
            LoadAds();
        });
    }

    /**
     * Forwards a custom event id to Umeng analytics on the UI thread.
     */
    public void UMEvent(String eventId) {
        BriviBexLog.Debug(TAG, "UMEvent 1: " + eventId);
        runOnUiThread(() -> {
                    MobclickAgent.onEvent(this, eventId);
                }
        );
    }

    /**
     * Same as above, with a label attached to the event.
     */
    public void UMEvent(String eventId, String label) {
        BriviBexLog.Debug(TAG, "UMEvent 2: " + eventId);
        runOnUiThread(() -> {
                    MobclickAgent.onEvent(this, eventId, label);
                }
        );
    }

    /**
     * Same as above, with key-value attributes attached to the event.
     */
    public void UMEvent(String eventId, Map<String, String> map) {
        BriviBexLog.Debug(TAG, "UMEvent 3: " + eventId);
        runOnUiThread(() -> {
                    MobclickAgent.onEvent(this, eventId, map);
                }
        );
    }

    /**
     * Each level call forwards the level name to Umeng's game agent on the UI thread, marking
     * start, finish or failure.
     */
    public void UMStartLevel(String level) {
        BriviBexLog.Debug(TAG, "UMStartLevel: " + level);
        runOnUiThread(() -> {
                    UMGameAgent.startLevel(level);
                }
        );
    }

    public void UMFinishLevel(String level) {
        BriviBexLog.Debug(TAG, "UMFinishLevel: " + level);
        runOnUiThread(() -> {
                    UMGameAgent.finishLevel(level);
                }
        );
    }

    public void UMFailLevel(String level) {
        BriviBexLog.Debug(TAG, "level: " + level);
        runOnUiThread(() -> {
                    UMGameAgent.failLevel(level);
                }
        );
    }

    /**
     * Records a payment of money for an amount of coin, with a numeric source code, through
     * Umeng's game agent.
     */
    public void UMPay(double money, double coin, int source) {
        BriviBexLog.Debug(TAG, "level: " + money);
        runOnUiThread(() -> {
                    UMGameAgent.pay(money, coin, source);
                }
        );
    }

    /**
     * Records a payment tied to an item, its amount and unit price, with a numeric source code.
     */
    public void UMPay(double money, String item, int amount, double price, int source) {
        BriviBexLog.Debug(TAG, "level: " + money);
        runOnUiThread(() -> {
                    UMGameAgent.pay(money, item, amount, price, source);
                }
        );
    }

    /**
     * Opens this package's store page through a market: URI. The rate flag is persisted as soon as
     * the intent starts, whether or not a rating is left. If startActivity throws, for example
     * when no app handles the URI, a toast is shown and the flag stays as it was.
     */
    public void RateUs() {
        BriviBexLog.Debug(TAG, "RateUs");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri uri = Uri.parse("market://details?id=" + UnityPlayer.currentActivity.getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    UnityPlayer.currentActivity.startActivity(intent);
                    isRateUs = true;
                    mSharedPreferences.edit().putBoolean(rateUsKey, true).apply();
                } catch (Exception e) {
                    Toast.makeText(UnityPlayer.currentActivity, "Market Not Found", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns the cached flag loaded in onCreate, which turns true after the first successful
     * consume while a callback is set.
     */
    public boolean IsPayUser() {
        return isPayUser;
    }

    /**
     * Returns the cached flag loaded in onCreate, which turns true once RateUs has opened the
     * store.
     */
    public boolean IsRateUs() {
        return isRateUs;
    }
    //endregion
}
