/*
 * Shows a full-screen in-house ad image with a close button and reports what happens to it through
 * an optional DataCollectController. Each show() first lets Dialog build the views in onCreate,
 * then loadAd asks HouseAdsController for the eligible ads and loads the chosen image from
 * internal storage. It then records that ad as shown, so its weight drops and it is passed over
 * next time if another ad is eligible. A tap on the image opens the store page of the ad's
 * package, and the close button reports the show time and ad before dismissing. mFullAd carries
 * the shown ad key from loadAd to the click and close handlers.
 */
package com.brivibex.library.ads;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.umeng.analytics.MobclickAgent;
import com.brivibex.library.R;
import com.brivibex.library.analytics.DataCollectController;
import com.brivibex.library.analytics.DataCollectEventIds;
import com.brivibex.library.utils.FileUtil;
import com.brivibex.library.utils.BriviBexLog;
import com.brivibex.library.utils.BriviBexUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FullHouseAdDialog extends Dialog
{
    private static final String TAG = "FullHouseAdDialog";
    private Activity mActivity;

    private HouseAdsController mHouseAdsController = null;
    private DataCollectController mDataCollectController = null;
    private MaskImageView imageView;

    /**
     * Set only when an image actually loads, so a click or close always refers to the ad the user
     * sees, not to one whose image was missing.
     */
    private String mFullAd = "";
    private String adPos = "";
    private boolean openLog = true;
    /**
     * Set only when a DataCollectController is attached at show time; if no show event was sent,
     * the close event reports an empty showTime.
     */
    private String houseFullAdTime = "";

    /**
     * The bitmap currently in imageView, kept so it can be recycled when the next one replaces it.
     */
    private Bitmap bitmap;

    public FullHouseAdDialog(Activity context, HouseAdsController houseAdsController)
    {
        super(context);
        mActivity = context;
        this.mHouseAdsController = houseAdsController;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_dialog_full, null);
        // requestFeature must run before setContentView or Android throws; the flags then let the
        // window cover the status bar.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);// 去除标题栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        setContentView(view);
        //去除弹出窗口周边的阴影
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        //设置窗口大小和屏幕一样大
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        imageView = view.findViewById(R.id.brivibex_adImageView);
        // Listeners are set once here, since Dialog runs onCreate only on the first show() of an
        // instance.
        imageView.setOnClickListener(mView -> clickAd());

        MaskImageView closeBtn = view.findViewById(R.id.brivibex_closeBtn);
        closeBtn.setOnClickListener(mView -> clickClose());
    }

    @Override
    public void dismiss()
    {
        // Posts to the UI thread so callers on any thread can close the dialog; clickClose also
        // goes through here.
        mActivity.runOnUiThread(() -> super.dismiss());
    }

    public void setAdPos(String adPos){
        this.adPos = adPos;
    }

    public void setDataCollectController(DataCollectController dataCollectController){
        this.mDataCollectController = dataCollectController;
    }

    private void clickClose()
    {
        if(mDataCollectController != null)
        {
            Map<String, String> eventValue = new HashMap<>();
            // Both values come from the last successful loadAd, so the event pairs this close with
            // that show.
            eventValue.put("showTime", this.houseFullAdTime);
            eventValue.put("ad", this.mFullAd);
            mDataCollectController.SendEvent(DataCollectEventIds.Event_HouseFullAdClosed, new JSONObject(eventValue).toString());
        }
        this.dismiss();
    }

    private void clickAd()
    {
        // mFullAd is empty until loadAd shows an ad. Keys look like package + "_full1_" + name, so
        // the text before "_full1_" (or "_full2_") is the package, e.g. "com.a.b_full1_x" gives
        // "com.a.b".
        if(mFullAd != null && mFullAd.length()>0)
        {
            String packageName = mFullAd.split("_full[12]_")[0];
            BriviBexLog.Debug(TAG, "packageName: " + packageName);
            if(mDataCollectController != null)
            {
                Map<String, String> eventValue = new HashMap<>();
                eventValue.put("ad", mFullAd);
                mDataCollectController.SendEvent(DataCollectEventIds.Event_HouseFullAdClick, new JSONObject(eventValue).toString());
            }
            // The store launch and the MobclickAgent event run on the UI thread, while the click
            // event above is posted on its own worker thread.
            mActivity.runOnUiThread(() -> {
                mHouseAdsController.ClickAd(packageName);
                MobclickAgent.onEvent(mActivity, "HouseFullAdClick", packageName);
            });

        }
    }

    public boolean isHaveAd(){
        // GetShowHouseFullAd already drops ads for installed apps, ads without a downloaded image
        // and, when more than one remain, the last shown ad. So this returns false only when
        // nothing can be shown.
        Map<String, Integer> currentFullHouseAdsWeightSum = mHouseAdsController.GetShowHouseFullAd();
        return currentFullHouseAdsWeightSum.size() > 0;
    }

    private void loadAd(){
        // The chosen key doubles as the image file name that HouseAdsController.GetImageForServer
        // saved.
        String fullAd = BriviBexUtils.GetHouseAd(mHouseAdsController.GetShowHouseFullAd());
        BriviBexLog.Debug(TAG, "loadAd:" + fullAd);

        // Null while the image is still downloading. In that case the view keeps its old image,
        // and mFullAd, the weight and last-shown ad stay unchanged.
        Bitmap bitmapInternal = FileUtil.getBitmapInternal(mActivity, fullAd);
        if (bitmapInternal != null)
        {
            mFullAd = fullAd;
            // Marks the bitmap as 160 dpi, so its drawable reports a size scaled up on denser
            // screens instead of raw pixels.
            bitmapInternal.setDensity(DisplayMetrics.DENSITY_DEFAULT);
            imageView.setImageBitmap(bitmapInternal);
            // Recycling only after setImageBitmap keeps the view from ever drawing a recycled
            // bitmap.
            if(bitmap != null && !bitmap.isRecycled())
            {
                bitmap.recycle();
            }
            bitmap = bitmapInternal;
            //更新广告权重
            mHouseAdsController.UpdateAdHouseFullAdWeightSum(mFullAd);

            if(mDataCollectController != null)
            {
                // The show time is taken only here, so houseFullAdTime stays empty when no
                // controller is attached.
                houseFullAdTime = BriviBexUtils.GetCurrentTime();
                Map<String, String> houseAdValue = new HashMap<>();
                houseAdValue.put("ad", mFullAd);
                mDataCollectController.SendEvent(DataCollectEventIds.Event_HouseFullAdShowed, new JSONObject(houseAdValue).toString());
            }
        }
        else
        {
            BriviBexLog.Debug(TAG, "bitmap:"+bitmap);
        }
    }

    @Override
    public void show() {
        // super.show() creates the dialog and runs onCreate on first use, so imageView exists
        // before loadAd touches it; swapping these two calls would hit a null imageView.
        super.show();
        loadAd();
    }
}
