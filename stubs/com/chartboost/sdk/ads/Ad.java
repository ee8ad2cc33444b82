/*
 * Stand-in for Chartboost's Ad: one ad at a named location. cache loads it on the main looper (it fails
 * before the SDK has started or for an empty location); show reports requested, shown, impression, the
 * reward for rewarded ads, then dismissed for full-screen ads.
 */
package com.chartboost.sdk.ads;

import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.callbacks.AdCallback;
import com.chartboost.sdk.callbacks.DismissibleAdCallback;
import com.chartboost.sdk.callbacks.RewardedCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.DismissEvent;
import com.chartboost.sdk.events.ImpressionEvent;
import com.chartboost.sdk.events.RewardEvent;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;

import java.util.UUID;

public abstract class Ad {
    private final String location;
    private final AdCallback callback;
    private final boolean banner;
    private String cachedAdId;

    Ad(String location, AdCallback callback, boolean banner) {
        this.location = location;
        this.callback = callback;
        this.banner = banner;
    }

    public String getLocation() { return location; }

    public boolean isCached() { return cachedAdId != null; }

    public void cache() {
        new Handler(Looper.getMainLooper()).post(() -> {
            CacheError error = null;
            if (!Chartboost.isSdkStarted()) error = new CacheError(CacheError.Code.SESSION_NOT_STARTED);
            else if (location == null || location.isEmpty()) error = new CacheError(CacheError.Code.NO_AD_FOUND);
            cachedAdId = error == null ? UUID.randomUUID().toString() : null;
            callback.onAdLoaded(new CacheEvent(cachedAdId, this), error);
        });
    }

    public void show() {
        String adId = cachedAdId;
        if (!banner) cachedAdId = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            ShowEvent event = new ShowEvent(adId, this);
            callback.onAdRequestedToShow(event);
            if (adId == null) {
                callback.onAdShown(event, new ShowError(ShowError.Code.NO_CACHED_AD));
                return;
            }
            callback.onAdShown(event, null);
            callback.onImpressionRecorded(new ImpressionEvent(adId, this));
            // Rewards and dismissals are reported right after the impression in this stub, while
            // Chartboost reports a reward only once the ad has played and a dismissal only when
            // the user closes the ad.
            if (callback instanceof RewardedCallback) ((RewardedCallback) callback).onRewardEarned(new RewardEvent(adId, this));
            if (callback instanceof DismissibleAdCallback) ((DismissibleAdCallback) callback).onAdDismiss(new DismissEvent(adId, this));
        });
    }

    public void clearCache() { cachedAdId = null; }
}
