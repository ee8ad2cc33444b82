/*
 * Stand-in helper for the AppLovin MAX stand-in (com.applovin.mediation.ads): the loaded ad and its
 * one-network waterfall, the load error, and main-looper posting. A MAX ad unit id is 16 hex digits: an
 * empty id is invalid and any other id that is not one has no fill. The stand-in serves no paid
 * creatives, so revenue is 0. An ad unit whose config names a custom network asks that network's adapter
 * first (see Custom).
 */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxMediatedNetworkInfo;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxInterstitialAdapter;
import com.applovin.mediation.adapter.MaxRewardedAdapter;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

final class StandIn {
    static final String NETWORK = "AppLovin";
    static final int NO_FILL = 204;
    static final int INVALID_AD_UNIT_ID = -5001;

    private StandIn() {}

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static void postDelayed(Runnable runnable, long millis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, millis);
    }

    static MaxError check(String adUnitId, long start) {
        if (adUnitId == null || adUnitId.isEmpty()) {
            return new Error(INVALID_AD_UNIT_ID, "Invalid ad unit id: empty", new Waterfall(SystemClock.elapsedRealtime() - start, false));
        }
        if (!adUnitId.matches("[0-9a-fA-F]{16}")) {
            return new Error(NO_FILL, "No Fill", new Waterfall(SystemClock.elapsedRealtime() - start, false));
        }
        return null;
    }

    static MaxError error(int code, String message) {
        return new Error(code, message, null);
    }

    static final class Ad implements MaxAd {
        private final MaxAdFormat format;
        private final String adUnitId;
        String placement;
        private final String creativeId = UUID.randomUUID().toString();
        private final MaxAdWaterfallInfo waterfall;
        /** The custom network that filled the ad, or null for the stand-in's own. */
        final Custom custom;

        Ad(MaxAdFormat format, String adUnitId, long start) {
            this(format, adUnitId, start, null);
        }

        Ad(MaxAdFormat format, String adUnitId, long start, Custom custom) {
            this.format = format;
            this.adUnitId = adUnitId;
            this.waterfall = new Waterfall(SystemClock.elapsedRealtime() - start, true);
            this.custom = custom;
        }

        @Override public MaxAdFormat getFormat() { return format; }
        @Override public AppLovinSdkUtils.Size getSize() { return format.getSize(); }
        @Override public String getAdUnitId() { return adUnitId; }
        @Override public String getNetworkName() { return custom != null ? custom.network : NETWORK; }
        @Override public String getNetworkPlacement() { return custom != null ? custom.placementId : adUnitId; }
        @Override public String getPlacement() { return placement; }
        @Override public String getCreativeId() { return creativeId; }
        @Override public String getAdReviewCreativeId() { return creativeId; }
        /** A custom network's ad is worth its configured cpm (per thousand). */
        @Override public double getRevenue() { return custom != null ? custom.cpm / 1000 : 0.0; }
        @Override public MaxAdWaterfallInfo getWaterfall() { return waterfall; }
        /** The stand-in's ads carry no network values. */
        @Override public String getAdValue(String key) { return null; }
        @Override public String getAdValue(String key, String defaultValue) { return defaultValue; }
    }

    static final class Error implements MaxError {
        private final int code;
        private final String message;
        private final MaxAdWaterfallInfo waterfall;

        Error(int code, String message, MaxAdWaterfallInfo waterfall) {
            this.code = code;
            this.message = message;
            this.waterfall = waterfall;
        }

        @Override public int getCode() { return code; }
        @Override public String getMessage() { return message; }
        @Override public MaxAdWaterfallInfo getWaterfall() { return waterfall; }

        @Override
        public String toString() { return "MaxError{code=" + code + ", message=\"" + message + "\"}"; }
    }

    static final class Waterfall implements MaxAdWaterfallInfo, MaxNetworkResponseInfo, MaxMediatedNetworkInfo {
        private final long latencyMillis;
        private final boolean loaded;

        Waterfall(long latencyMillis, boolean loaded) {
            this.latencyMillis = latencyMillis;
            this.loaded = loaded;
        }

        @Override public String getName() { return NETWORK; }
        @Override public String getTestName() { return null; }
        @Override public List<MaxNetworkResponseInfo> getNetworkResponses() { return Collections.singletonList(this); }
        @Override public long getLatencyMillis() { return latencyMillis; }
        @Override public AdLoadState getAdLoadState() { return loaded ? AdLoadState.AD_LOADED : AdLoadState.FAILED_TO_LOAD; }
        @Override public MaxMediatedNetworkInfo getMediatedNetwork() { return this; }
        @Override public Bundle getCredentials() { return new Bundle(); }
    }

    /**
     * The custom SDK network that an ad unit's config puts first in its waterfall, as MAX is told by its
     * dashboard: the setting (system property) "applovin.custom_networks" lists
     * "adUnitId=adapterClass:placementId:cpm" entries, ","-separated. For each load MAX makes the adapter
     * class by reflection with the SDK, initializes it, and asks it for the ad with the placement id; when
     * it fails, the next network (the stand-in's own) answers. Null when the ad unit names none.
     */
    static Custom custom(String adUnitId) {
        for (String entry : System.getProperty("applovin.custom_networks", "").split(",")) {
            String[] unit = entry.trim().split("=", 2);
            String[] network = unit.length == 2 && unit[0].equals(adUnitId) ? unit[1].split(":") : null;
            if (network != null && network.length == 3) return new Custom(adUnitId, network[0], network[1], Double.parseDouble(network[2]));
        }
        return null;
    }

    /** One load (and show) of a custom network's adapter; it hears the adapter's events as MAX does. */
    static final class Custom implements MaxAdapterResponseParameters, MaxAdapterInitializationParameters {
        private final String adUnitId;
        private final String adapterClass;
        final String placementId;
        final double cpm;
        final String network;
        private MaxAdapter adapter;

        Custom(String adUnitId, String adapterClass, String placementId, double cpm) {
            this.adUnitId = adUnitId;
            this.adapterClass = adapterClass;
            this.placementId = placementId;
            this.cpm = cpm;
            this.network = adapterClass.substring(adapterClass.lastIndexOf('.') + 1);
        }

        @Override public String getAdUnitId() { return adUnitId; }
        @Override public String getThirdPartyAdPlacementId() { return placementId; }

        /**
         * Events reach `events` on the main looper by name: Loaded (with the banner view), LoadFailed,
         * Displayed, DisplayFailed, Clicked, Hidden, Rewarded (with the reward) and the adapter's errors.
         */
        void load(MaxAdFormat format, Activity activity, BiConsumer<String, Object> events) {
            try {
                adapter = (MaxAdapter) Class.forName(adapterClass).getConstructor(AppLovinSdk.class)
                        .newInstance(AppLovinSdk.getInstance(activity));
                adapter.initialize(this, activity, (status, message) -> {
                    if (status != MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS) {
                        post(() -> events.accept("LoadFailed", error(-5209, "Adapter initialization failed: " + message)));
                    } else if (format == MaxAdFormat.REWARDED && adapter instanceof MaxRewardedAdapter) {
                        ((MaxRewardedAdapter) adapter).loadRewardedAd(this, activity, listener(MaxRewardedAdapterListener.class, events));
                    } else if (format == MaxAdFormat.INTERSTITIAL && adapter instanceof MaxInterstitialAdapter) {
                        ((MaxInterstitialAdapter) adapter).loadInterstitialAd(this, activity, listener(MaxInterstitialAdapterListener.class, events));
                    } else if (format == MaxAdFormat.BANNER && adapter instanceof MaxAdViewAdapter) {
                        ((MaxAdViewAdapter) adapter).loadAdViewAd(this, format, activity, listener(MaxAdViewAdapterListener.class, events));
                    } else {
                        post(() -> events.accept("LoadFailed", error(-5209, "The adapter does not serve " + format.getLabel())));
                    }
                });
            } catch (ReflectiveOperationException | RuntimeException e) {
                post(() -> events.accept("LoadFailed", error(-5209, "Adapter failed: " + e)));
            }
        }

        void show(MaxAdFormat format, Activity activity, BiConsumer<String, Object> events) {
            if (format == MaxAdFormat.REWARDED) {
                ((MaxRewardedAdapter) adapter).showRewardedAd(this, activity, listener(MaxRewardedAdapterListener.class, events));
            } else {
                ((MaxInterstitialAdapter) adapter).showInterstitialAd(this, activity, listener(MaxInterstitialAdapterListener.class, events));
            }
        }

        /** The adapter's listener: onInterstitialAdLoaded, onAdViewAdLoaded, ... become "Loaded", ... */
        private static <T> T listener(Class<T> type, BiConsumer<String, Object> events) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? proxy == args[0]
                            : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : type.getSimpleName();
                }
                String event = method.getName().replaceAll("^on(Interstitial|Rewarded|AdView)Ad|^onUser", "");
                Object argument = args == null || args.length == 0 ? null : args[0];
                post(() -> events.accept(event, argument));
                return null;
            }));
        }
    }
}
