/* Stand-in for Google Mobile Ads' AdManagerInterstitialAd: an Ad Manager interstitial. */
package com.google.android.gms.ads.admanager;

import android.content.Context;

import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;

public final class AdManagerInterstitialAd extends InterstitialAd {
    private AdManagerInterstitialAd(String adUnitId, ResponseInfo responseInfo) {
        super(adUnitId, responseInfo);
    }

    /**
     * Context and request are ignored here; the library sends the request's targeting.
     */
    public static void load(Context context, String adUnitId, AdManagerAdRequest request,
                            AdManagerInterstitialAdLoadCallback callback) {
        FullScreenAd.standInLoad(adUnitId, callback, info -> new AdManagerInterstitialAd(adUnitId, info));
    }
}
