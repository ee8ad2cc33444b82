/*
 * Stand-in for Google Mobile Ads' InterstitialAdPreloader: keeps a buffer of loaded interstitials per
 * preload id, filled through InterstitialAd.load; polling takes one and loads a replacement.
 */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.preload.PreloadCallbackV2;
import com.google.android.gms.ads.preload.PreloadConfiguration;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public final class InterstitialAdPreloader {
    private static final Map<String, Preloader> preloaders = new HashMap<>();

    private InterstitialAdPreloader() {}

    public static synchronized boolean start(String preloadId, PreloadConfiguration configuration,
                                             PreloadCallbackV2 callback) {
        if (preloaders.containsKey(preloadId)) return false;
        Preloader preloader = new Preloader(preloadId, configuration, callback);
        preloaders.put(preloadId, preloader);
        for (int i = 0; i < Math.max(1, configuration.getBufferSize()); i++) preloader.fill();
        return true;
    }

    public static synchronized boolean isAdAvailable(String preloadId) {
        return getNumAdsAvailable(preloadId) > 0;
    }

    public static synchronized int getNumAdsAvailable(String preloadId) {
        Preloader preloader = preloaders.get(preloadId);
        return preloader == null ? 0 : preloader.ads.size();
    }

    public static synchronized InterstitialAd pollAd(String preloadId) {
        Preloader preloader = preloaders.get(preloadId);
        if (preloader == null) return null;
        InterstitialAd ad = preloader.ads.poll();
        if (ad != null) {
            if (preloader.ads.isEmpty()) preloader.callback.onAdsExhausted(preloadId);
            preloader.fill();
        }
        return ad;
    }

    public static synchronized void destroy(String preloadId) {
        Preloader preloader = preloaders.remove(preloadId);
        if (preloader != null) preloader.destroyed = true;
    }

    private static final class Preloader {
        final String preloadId;
        final PreloadConfiguration configuration;
        final PreloadCallbackV2 callback;
        final ArrayDeque<InterstitialAd> ads = new ArrayDeque<>();
        boolean destroyed;

        Preloader(String preloadId, PreloadConfiguration configuration, PreloadCallbackV2 callback) {
            this.preloadId = preloadId;
            this.configuration = configuration;
            this.callback = callback;
        }

        void fill() {
            InterstitialAd.load(null, configuration.getAdUnitId(), configuration.getAdRequest(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            synchronized (InterstitialAdPreloader.class) {
                                if (destroyed) return;
                                ads.add(ad);
                            }
                            callback.onAdPreloaded(preloadId, ad.getResponseInfo());
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                            if (!destroyed) callback.onAdFailedToPreload(preloadId, error);
                        }
                    });
        }
    }
}
