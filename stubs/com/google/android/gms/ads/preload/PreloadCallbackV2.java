/* Stand-in for Google Mobile Ads' PreloadCallbackV2: a preloader's buffer events, no-ops by default. */
package com.google.android.gms.ads.preload;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.ResponseInfo;

public abstract class PreloadCallbackV2 {
    public void onAdPreloaded(String preloadId, ResponseInfo responseInfo) {}
    public void onAdFailedToPreload(String preloadId, AdError adError) {}
    public void onAdsExhausted(String preloadId) {}
}
