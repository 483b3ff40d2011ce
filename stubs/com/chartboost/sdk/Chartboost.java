// Stand-in for the Chartboost SDK (not served here): it never shows a view, so it never takes the
// back key.
package com.chartboost.sdk;

public class Chartboost {
    public static boolean onBackPressed() {
        return false;
    }
}
