/* Stand-in for Google Mobile Ads' InterstitialAd (see FullScreenAd for how it loads and shows). */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.ResponseInfo;

public class InterstitialAd extends FullScreenAd {
    protected InterstitialAd(String adUnitId, ResponseInfo responseInfo) {
        super(adUnitId, responseInfo);
    }

    /**
     * The request is ignored in this stub, unlike the library, which sends it.
     */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        FullScreenAd.customLoad(context, adUnitId, "Interstitial", callback, info -> new InterstitialAd(adUnitId, info));
    }

    public void show(Activity activity) {
        show(activity, null, null);
    }
}
