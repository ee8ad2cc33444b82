/*
 * Stand-in for Google Mobile Ads' AdLoader: loads one ad on the main looper, a native ad when a native
 * listener is set, else an Ad Manager banner of the first requested size; failures go to the AdListener.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.SystemClock;

import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public final class AdLoader {
    private final Builder builder;
    private volatile boolean loading;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    public boolean isLoading() { return loading; }

    /**
     * The request is never read, so its extras, content URL and request agent change nothing here.
     */
    public void loadAd(AdRequest request) {
        loading = true;
        long start = SystemClock.elapsedRealtime();
        StandIn.post(() -> {
            loading = false;
            AdListener listener = builder.adListener;
            LoadAdError error = StandIn.check(builder.adUnitId);
            if (error == null && builder.nativeListener == null
                    && (builder.bannerListener == null || builder.bannerSizes.length == 0)) {
                error = new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "No ad format was requested.",
                        StandIn.DOMAIN, null, null);
            }
            if (error != null) {
                if (listener != null) listener.onAdFailedToLoad(error);
                return;
            }
            ResponseInfo info = StandIn.response(builder.adUnitId, start);
            if (builder.nativeListener != null) {
                builder.nativeListener.onNativeAdLoaded(new NativeAd(builder.adUnitId, info, listener));
                return;
            }
            AdManagerAdView view = new AdManagerAdView(builder.context);
            view.setAdUnitId(builder.adUnitId);
            view.setAdSize(builder.bannerSizes[0]);
            view.setAdListener(listener);
            builder.bannerListener.onAdManagerAdViewLoaded(view);
            ((BaseAdView) view).delivered(info);
        });
    }

    public static final class Builder {
        private final Context context;
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeListener;
        private OnAdManagerAdViewLoadedListener bannerListener;
        private AdSize[] bannerSizes = new AdSize[0];
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.nativeListener = listener;
            return this;
        }

        public Builder forAdManagerAdView(OnAdManagerAdViewLoadedListener listener, AdSize... sizes) {
            this.bannerListener = listener;
            this.bannerSizes = sizes;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        /**
         * The options are dropped, unlike Google's AdLoader, which applies them to the native ads
         * it loads.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() { return new AdLoader(this); }
    }
}
