// Stand-in for Google Mobile Ads (not served here): which adapter served a loaded ad.
package com.google.android.gms.ads;

public class ResponseInfo {
    public String getMediationAdapterClassName() {
        return "com.google.ads.mediation.admob.AdMobAdapter";
    }
}
