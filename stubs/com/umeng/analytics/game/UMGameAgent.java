// Stand-in for Umeng's UMGameAgent (not served here): each call is written to the Android log.
package com.umeng.analytics.game;

import android.util.Log;

public class UMGameAgent {
    public static void startLevel(String level) {
        Log.i("Umeng", "startLevel " + level);
    }

    public static void finishLevel(String level) {
        Log.i("Umeng", "finishLevel " + level);
    }

    public static void failLevel(String level) {
        Log.i("Umeng", "failLevel " + level);
    }

    /**
     * Payments are only logged, not reported as Umeng's agent reports them.
     */
    public static void pay(double money, double coin, int source) {
        Log.i("Umeng", "pay money=" + money + " coin=" + coin + " source=" + source);
    }

    public static void pay(double money, String item, int amount, double price, int source) {
        Log.i("Umeng", "pay money=" + money + " item=" + item + " amount=" + amount
                + " price=" + price + " source=" + source);
    }
}
