/*
 * Stand-in helper for the AppLovin MAX stand-in (com.applovin.mediation.ads): the loaded ad and its
 * one-network waterfall, the load error, and main-looper posting. A MAX ad unit id is 16 hex digits: an
 * empty id is invalid and any other id that is not one has no fill. The stand-in serves no paid
 * creatives, so revenue is 0.
 */
package com.applovin.mediation.ads;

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
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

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

        Ad(MaxAdFormat format, String adUnitId, long start) {
            this.format = format;
            this.adUnitId = adUnitId;
            this.waterfall = new Waterfall(SystemClock.elapsedRealtime() - start, true);
        }

        @Override public MaxAdFormat getFormat() { return format; }
        @Override public AppLovinSdkUtils.Size getSize() { return format.getSize(); }
        @Override public String getAdUnitId() { return adUnitId; }
        @Override public String getNetworkName() { return NETWORK; }
        @Override public String getNetworkPlacement() { return adUnitId; }
        @Override public String getPlacement() { return placement; }
        @Override public String getCreativeId() { return creativeId; }
        @Override public String getAdReviewCreativeId() { return creativeId; }
        @Override public double getRevenue() { return 0.0; }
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
}
