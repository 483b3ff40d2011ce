/*
 * Static helpers with no state except one shared Random. They check whether a package is
 * installed, pick a house-ad key by weight, and format the current time.
 */
package com.brivibex.library.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

public class BriviBexUtils
{
    private static final Random mRandom = new Random();

    public static boolean CheckAppInstalled(Context context, String packageName)
    {
        try
        {
            // getPackageInfo throws NameNotFoundException for a package that is absent, and the
            // catch turns that into false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Picks one key at random in proportion to its weight. An empty map gives "".
     */
    public static String GetHouseAd(Map<String, Integer> houseAdsWeightSum)
    {
        int weightSum = 0;
        for (int weight : houseAdsWeightSum.values())
        {
            weightSum += weight;
        }
        // Covers an empty map and weights that add up to zero or less, since nextInt throws for a
        // bound that is not positive.
        if (weightSum <= 0)
        {
            return "";
        }
        // With a=3 and b=1 the sum is 4 and pick is 0 to 3. If a is visited first, picks 0 to 2 go
        // below zero on a (3 in 4), and pick 3 becomes 0, then -1 on b.
        int pick = mRandom.nextInt(weightSum);
        for (Map.Entry<String, Integer> entry : houseAdsWeightSum.entrySet())
        {
            pick -= entry.getValue();
            if (pick < 0)
            {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * The time as DataCollectController writes eventTime: "yyyy-MM-dd HH:mm:ss" in GMT+08.
     */
    public static String GetCurrentTime()
    {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The zone is fixed, so the text is the same whatever the device's own time zone is.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+08"));
        return formatter.format(new Date());
    }
}
