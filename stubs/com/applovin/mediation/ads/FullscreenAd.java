/*
 * Stand-in base of AppLovin MAX's full-screen ads (interstitial, rewarded, app open): loadAd posts the
 * request and then loaded or load-failed; showAd reports displayed, revenue, creative id, the reward for
 * rewarded ads, then hidden. An ad shows once; load again for the next. An ad unit with a custom network
 * in its config loads and shows through that network's adapter first (StandIn.custom).
 */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class FullscreenAd {
    private final String adUnitId;
    private final MaxAdFormat format;
    private final Activity activity;
    private final Map<String, String> extraParameters = new ConcurrentHashMap<>();
    private final Map<String, Object> localExtraParameters = new ConcurrentHashMap<>();
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAdReviewListener adReviewListener;
    private MaxAdRequestListener requestListener;
    private StandIn.Ad loadedAd;
    private boolean loading;
    private boolean destroyed;

    FullscreenAd(String adUnitId, MaxAdFormat format, Context context) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.activity = context instanceof Activity ? (Activity) context : null;
    }

    public String getAdUnitId() { return adUnitId; }

    public void setListener(MaxAdListener listener) { this.listener = listener; }
    public void setRevenueListener(MaxAdRevenueListener listener) { this.revenueListener = listener; }
    public void setAdReviewListener(MaxAdReviewListener listener) { this.adReviewListener = listener; }
    public void setRequestListener(MaxAdRequestListener listener) { this.requestListener = listener; }

    public void setExtraParameter(String key, String value) {
        if (value == null) extraParameters.remove(key); else extraParameters.put(key, value);
    }

    /**
     * Local extras are stored but never handed to the custom adapter, unlike AppLovin MAX, which
     * forwards them to mediated adapters.
     */
    public void setLocalExtraParameter(String key, Object value) {
        if (value == null) localExtraParameters.remove(key); else localExtraParameters.put(key, value);
    }

    public boolean isReady() { return loadedAd != null && !destroyed; }

    public void loadAd() {
        if (loading || destroyed) return;
        loading = true;
        long start = SystemClock.elapsedRealtime();
        if (requestListener != null) requestListener.onAdRequestStarted(adUnitId);
        StandIn.Custom custom = StandIn.custom(adUnitId);
        if (custom == null) {
            StandIn.post(() -> loaded(start, null));
            return;
        }
        custom.load(format, activity, (event, argument) -> {
            if (event.equals("Loaded")) loaded(start, custom);
            if (event.equals("LoadFailed")) loaded(start, null);
        });
    }

    /** The load's answer: the custom network's ad, else the stand-in's own network's. */
    private void loaded(long start, StandIn.Custom custom) {
        loading = false;
        if (destroyed) return;
        MaxError error = custom != null ? null : StandIn.check(adUnitId, start);
        if (error != null) {
            if (listener != null) listener.onAdLoadFailed(adUnitId, error);
            return;
        }
        loadedAd = new StandIn.Ad(format, adUnitId, start, custom);
        if (listener != null) listener.onAdLoaded(loadedAd);
    }

    public void showAd() { showAd(null, null); }

    public void showAd(String placement) { showAd(placement, null); }

    public void showAd(String placement, Activity activity) {
        StandIn.Ad ad = loadedAd;
        loadedAd = null;
        if (ad != null && ad.custom != null && !destroyed) {
            ad.placement = placement;
            ad.custom.show(format, activity != null ? activity : this.activity, (event, argument) -> {
                if (listener == null) return;
                if (event.equals("Displayed")) displayed(ad);
                if (event.equals("DisplayFailed")) listener.onAdDisplayFailed(ad, (MaxError) argument);
                if (event.equals("Clicked")) listener.onAdClicked(ad);
                if (event.equals("Rewarded") && listener instanceof MaxRewardedAdListener) {
                    ((MaxRewardedAdListener) listener).onUserRewarded(ad, argument != null ? (MaxReward) argument : REWARD);
                }
                if (event.equals("Hidden")) listener.onAdHidden(ad);
            });
            return;
        }
        StandIn.post(() -> {
            if (ad == null || destroyed) {
                if (listener != null) {
                    listener.onAdDisplayFailed(ad, StandIn.error(-24, "Attempting to show ad that is not ready"));
                }
                return;
            }
            ad.placement = placement;
            StandIn.Ad shown = ad;
            displayed(shown);
            if (format == MaxAdFormat.REWARDED && listener instanceof MaxRewardedAdListener) {
                ((MaxRewardedAdListener) listener).onUserRewarded(shown, REWARD);
            }
            if (listener != null) listener.onAdHidden(shown);
        });
    }

    private void displayed(StandIn.Ad shown) {
        if (listener != null) listener.onAdDisplayed(shown);
        if (revenueListener != null) revenueListener.onAdRevenuePaid(shown);
        if (adReviewListener != null) adReviewListener.onCreativeIdGenerated(shown.getCreativeId(), shown);
    }

    public void destroy() {
        destroyed = true;
        loadedAd = null;
    }

    /** The reward of the stand-in's rewarded ads: one unit, unlabelled; only rewarded formats grant it. */
    private static final MaxReward REWARD = new MaxReward() {
        @Override public String getLabel() { return ""; }
        @Override public int getAmount() { return 1; }
    };
}
