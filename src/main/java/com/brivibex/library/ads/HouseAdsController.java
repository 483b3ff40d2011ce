/*
 * Keeps the list of in-house full-screen ads with their remaining weights, downloads their images
 * and opens the store page when one is tapped. The constructor loads the config cached in internal
 * storage and then starts a background download of a fresh config. Both paths go through
 * UpdateAdConfig, which builds keys from package, orientation and name and fetches any image not
 * yet stored. GetShowHouseFullAd filters those keys for display and UpdateAdHouseFullAdWeightSum
 * records each show, and together they feed FullHouseAdDialog. The weight map is a
 * ConcurrentHashMap because download threads write it while the UI thread reads it.
 */
package com.brivibex.library.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;
import com.brivibex.library.BriviBexActivity;
import com.brivibex.library.utils.FileUtil;
import com.brivibex.library.utils.BriviBexLog;
import com.brivibex.library.utils.BriviBexUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class HouseAdsController
{
    private String TAG = "HouseAdsController";
    private Activity mActivity;

    /**
     * Fetched by GetAdConfigForServer; the response body is saved as the AdConfig file and then
     * parsed.
     */
    private String AdConfigUrl =
            "https://raw.githubusercontent.com/sampleowner/HouseAds/master/AdConfig.json";
    /**
     * Prefix for image URLs; GetImageForServer appends the ad type folder, the key and ".jpg".
     */
    private String baseAdImageUrl =
            "https://raw.githubusercontent.com/sampleowner/HouseAds/master/";

    private final String AdConfigFileName = "AdConfig";

    //全屏广告及其权重
    Map<String, Integer> mAllFullHouseAdsWeightSum = new ConcurrentHashMap<>();

    /**
     * Fixed at construction from the current orientation. It picks the "_full1_" or "_full2_"
     * infix for every key, so configs parsed later still follow the orientation the controller was
     * created in.
     */
    private boolean isPortrait = false;//是否竖版广告
    /**
     * Key of the last ad shown, removed from GetShowHouseFullAd's result when another ad is also
     * available.
     */
    private String LastShowFullAd = "";

    public HouseAdsController(Activity activity)
    {
        mActivity = activity;
        if(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            isPortrait = true;
        }
        else
        {
            isPortrait = false;
        }
        // The cached config is read first so that already downloaded ads can be used before the
        // network request returns.
        InitAdConfig();
        GetAdConfigForServer(mActivity);
    }

    private void InitAdConfig(){
        //初始化广告
        if(FileUtil.isFileInternalExists(mActivity, AdConfigFileName))
        {
            BriviBexLog.Debug(TAG, "InitAdConfig");
            String AdConfigJson = FileUtil.getFileInternal(mActivity, AdConfigFileName);
            UpdateAdConfig(AdConfigJson);
        }
    }

    public void UpdateAdConfig(String AdConfigJson)
    {
        BriviBexLog.Debug(TAG, "UpdateAdConfig:"+AdConfigJson);
        try {
            JSONObject jsonObject = new JSONObject(AdConfigJson);
            if(jsonObject.has("fullAds"))
            {
                JSONArray fullAdsJSONArray = jsonObject.getJSONArray("fullAds");
                for(int i = 0; i < fullAdsJSONArray.length(); i ++)
                {
                    JSONArray AdJsonArray = fullAdsJSONArray.getJSONArray(i);
                    // Each entry is an array [package, name, weight], and shorter entries are
                    // skipped. For example, ["com.a.b", "x", 5] in portrait gives the key
                    // "com.a.b_full1_x" with weight 5.
                    if(AdJsonArray.length() > 2)
                    {
                        String fullAd = "";
                        if(isPortrait)
                        {
                            fullAd = AdJsonArray.getString(0) + "_full1_" + AdJsonArray.getString(1);
                        }
                        else
                        {
                            fullAd = AdJsonArray.getString(0) + "_full2_" + AdJsonArray.getString(1);
                        }
                        // put overwrites, so parsing a config again restores weights that shows
                        // have already counted down.
                        mAllFullHouseAdsWeightSum.put(fullAd, AdJsonArray.getInt(2));
                        // The key is also the image file name, so a missing file means the image
                        // has not been downloaded yet.
                        if(!FileUtil.isFileInternalExists(mActivity, fullAd))
                        {
                            GetImageForServer(mActivity, "FullAds/", fullAd);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Entries parsed before the failing one stay in the map.
            BriviBexLog.Debug(TAG, "Could not parse malformed JSON: " + AdConfigJson);
        }
    }

    public Map<String, Integer> GetShowHouseFullAd()
    {
        Map<String, Integer> fullHouseAdsMap = new HashMap<>();
        for (Map.Entry<String, Integer> entry: mAllFullHouseAdsWeightSum.entrySet())
        {
            String packageName = entry.getKey().split("_full[12]_")[0];
            // An ad qualifies when its package is not installed or the isShowAllHouseAds flag is
            // on, and then only if its image file exists.
            if(!BriviBexUtils.CheckAppInstalled(mActivity, packageName) || BriviBexActivity.isShowAllHouseAds)
            {
                if (FileUtil.isFileInternalExists(mActivity, entry.getKey()))
                {
                    BriviBexLog.Debug(TAG, "Ad:" + entry.getKey());
                    fullHouseAdsMap.put(entry.getKey(), entry.getValue());
                }
            }
            else
            {
                BriviBexLog.Debug(TAG, "Install:" + packageName);
            }
        }
        // With two or more candidates, the last shown ad is removed so the same ad does not appear
        // twice in a row; with one, it stays so something can still show. Removing the initial
        // empty key changes nothing.
        if(fullHouseAdsMap.size() > 1)
        {
            BriviBexLog.Debug(TAG, "Remove LastShowAd:" + LastShowFullAd);
            fullHouseAdsMap.remove(LastShowFullAd);
        }
        BriviBexLog.Debug(TAG, "fullHouseAdsMap:" + fullHouseAdsMap.size());
        return fullHouseAdsMap;
    }

    public void UpdateAdHouseFullAdWeightSum(String houseFullAd)
    {
        BriviBexLog.Debug(TAG, "UpdateAdHouseFullAdWeightSum:"+houseFullAd);
        // Recorded even if the key is not in the map.
        LastShowFullAd = houseFullAd;
        for (Map.Entry<String, Integer> entry: mAllFullHouseAdsWeightSum.entrySet())
        {
            // Weights fall by one per show but stop at 1, e.g. 3 -> 2 -> 1 -> 1, so a shown ad
            // never drops out. Putting while iterating is allowed on a ConcurrentHashMap.
            if (entry.getKey().equals(houseFullAd) && entry.getValue() > 1)
            {
                //找找现在应该显示的hooseAd，然后-1
                mAllFullHouseAdsWeightSum.put(houseFullAd, entry.getValue() - 1);
                break;
            }
        }
    }

    public void GetImageForServer(Context applicationContext, String adType, String adName)
    {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();
                    // For example, adType "FullAds/" and key "com.a.b_full1_x" give the base URL
                    // plus "FullAds/com.a.b_full1_x.jpg".
                    String fullUrl = baseAdImageUrl + adType + adName + ".jpg";
                    BriviBexLog.Debug(TAG, fullUrl);

                    Request request = new Request.Builder()
                            .url(fullUrl)
                            .build();
                    Response response = client.newCall(request).execute();
                    BriviBexLog.Debug(TAG, "isSuccessful:" + response.isSuccessful());
                    if (response.isSuccessful()) {
                        byte[] imageByte = response.body().bytes();
                        BriviBexLog.Debug(TAG, "imageByte:" + imageByte.length);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
                        // Saved under the key, which is the name GetShowHouseFullAd checks and
                        // FullHouseAdDialog loads.
                        FileUtil.saveBitmapInternal(applicationContext, bitmap, adName);
                    } else {
                        BriviBexLog.Debug(TAG, "okHttp is request error");
                        response.close();
                    }
                } catch (IOException e) {
                    BriviBexLog.Debug(TAG, "IOException: " + e.getMessage());
                }
            }
        });
        t.start();
    }

    public void GetAdConfigForServer(Context applicationContext)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();
                    BriviBexLog.Debug(TAG, AdConfigUrl);
                    Request request = new Request.Builder()
                            .url(AdConfigUrl)
                            .build();
                    Response response = client.newCall(request).execute();
                    BriviBexLog.Debug(TAG, "isSuccessful:" + response.isSuccessful());
                    if (response.isSuccessful()) {
                        // The raw JSON is cached before parsing so the next launch's InitAdConfig
                        // starts from it; parsing runs on this background thread.
                        String AdConfigJson = response.body().string();
                        FileUtil.saveFileInternal(applicationContext, AdConfigJson, AdConfigFileName);
                        UpdateAdConfig(AdConfigJson);
                    } else {
                        BriviBexLog.Debug(TAG, "okHttp is request error");
                        response.close();
                    }
                } catch (IOException e) {
                    BriviBexLog.Debug(TAG, e.getMessage());
                }
            }
        }).start();
    }

    public void ClickAd(String packageName)
    {
        try
        {
            Uri uri = Uri.parse("market://details?id=" + packageName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            UnityPlayer.currentActivity.startActivity(intent);
        }
        catch (Exception e)
        {
            BriviBexLog.Debug(TAG, "Exception:" + e);
        }
    }
}
