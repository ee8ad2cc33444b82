/*
 * Stand-in for AppLovin MAX's MaxAdView, a banner: loadAd posts the request and then loaded (or load
 * failed) and the revenue; while auto refresh is on, a loaded banner reloads after "ad_refresh_seconds"
 * (default 30). An ad unit with a custom network in its config loads through that network's adapter first
 * (StandIn.custom), and shows the adapter's view.
 */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.app.AppGlobals;
import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdViewConfiguration;
import com.applovin.mediation.MaxError;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private final Map<String, String> extraParameters = new ConcurrentHashMap<>();
    private final Map<String, Object> localExtraParameters = new ConcurrentHashMap<>();
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAdReviewListener adReviewListener;
    private MaxAdRequestListener requestListener;
    private String placement;
    private boolean autoRefresh = true;
    private boolean destroyed;
    private int loads;

    public MaxAdView(String adUnitId, Activity activity) {
        this(adUnitId, (Context) activity);
    }

    /** Built without a context, as the caller gives none: the application's context is used. */
    public MaxAdView(String adUnitId, MaxAdViewConfiguration configuration) {
        this(adUnitId, (Context) AppGlobals.getInitialApplication());
    }

    private MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() { return adUnitId; }

    public void setListener(MaxAdViewAdListener listener) { this.listener = listener; }
    public void setRevenueListener(MaxAdRevenueListener listener) { this.revenueListener = listener; }
    public void setAdReviewListener(MaxAdReviewListener listener) { this.adReviewListener = listener; }
    public void setRequestListener(MaxAdRequestListener listener) { this.requestListener = listener; }
    public String getPlacement() { return placement; }
    public void setPlacement(String placement) { this.placement = placement; }

    /**
     * Only "ad_refresh_seconds" is read in this stub; AppLovin MAX also acts on other keys, such
     * as "adaptive_banner".
     */
    public void setExtraParameter(String key, String value) {
        if (value == null) extraParameters.remove(key); else extraParameters.put(key, value);
    }

    public void setLocalExtraParameter(String key, Object value) {
        if (value == null) localExtraParameters.remove(key); else localExtraParameters.put(key, value);
    }

    public void loadAd() {
        if (destroyed) return;
        int load = ++loads;
        long start = SystemClock.elapsedRealtime();
        if (requestListener != null) requestListener.onAdRequestStarted(adUnitId);
        StandIn.Custom custom = StandIn.custom(adUnitId);
        if (custom == null) {
            StandIn.post(() -> loaded(load, start, null, null));
            return;
        }
        StandIn.Ad[] shown = new StandIn.Ad[1];
        custom.load(MaxAdFormat.BANNER, getContext() instanceof Activity ? (Activity) getContext() : null, (event, argument) -> {
            if (event.equals("Loaded")) shown[0] = loaded(load, start, custom, (View) argument);
            if (event.equals("LoadFailed")) loaded(load, start, null, null);
            if (event.equals("Clicked") && shown[0] != null && listener != null) listener.onAdClicked(shown[0]);
        });
    }

    /** The load's answer: the custom network's view, else the stand-in's own network's ad. */
    private StandIn.Ad loaded(int load, long start, StandIn.Custom custom, View view) {
        if (destroyed || load != loads) return null;
        MaxError error = custom != null ? null : StandIn.check(adUnitId, start);
        if (error != null) {
            if (listener != null) listener.onAdLoadFailed(adUnitId, error);
            return null;
        }
        removeAllViews();
        if (view != null) addView(view);
        StandIn.Ad ad = new StandIn.Ad(MaxAdFormat.BANNER, adUnitId, start, custom);
        ad.placement = placement;
        if (listener != null) listener.onAdLoaded(ad);
        if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        if (adReviewListener != null) adReviewListener.onCreativeIdGenerated(ad.getCreativeId(), ad);
        if (autoRefresh) scheduleRefresh(load);
        return ad;
    }

    private void scheduleRefresh(int load) {
        StandIn.postDelayed(() -> {
            if (autoRefresh && load == loads) loadAd();
        }, refreshSeconds() * 1000L);
    }

    private long refreshSeconds() {
        try {
            return Long.parseLong(extraParameters.getOrDefault("ad_refresh_seconds", "30"));
        } catch (NumberFormatException e) {
            return 30;
        }
    }

    public void startAutoRefresh() {
        if (!autoRefresh && loads > 0 && !destroyed) scheduleRefresh(loads);
        autoRefresh = true;
    }

    public void stopAutoRefresh() { autoRefresh = false; }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
