/*
 * Stand-in for Vungle's BaseAd: one ad of a placement. load posts loaded (or the failure: 3001 before
 * init, 1007 for an empty placement id) to its listener; play reports start, impression, the reward for
 * rewarded ads, then end. A banner is on screen once loaded: start and impression follow its load.
 */
package com.vungle.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public abstract class BaseAd {
    private final String placementId;
    private final boolean banner;
    private BaseAdListener adListener;
    private String creativeId;

    protected BaseAd(Context context, String placementId) {
        this(placementId, false);
    }

    BaseAd(String placementId, boolean banner) {
        this.placementId = placementId;
        this.banner = banner;
    }

    public String getPlacementId() { return placementId; }
    public String getCreativeId() { return creativeId; }
    public BaseAdListener getAdListener() { return adListener; }
    public void setAdListener(BaseAdListener listener) { this.adListener = listener; }

    public boolean canPlayAd() { return creativeId != null; }

    public void load(String adMarkup) {
        post(() -> {
            VungleError error = null;
            if (!VungleAds.isInitialized()) error = new VungleError(3001, "SDK is not initialized");
            else if (placementId == null || placementId.isEmpty()) error = new VungleError(1007, "Invalid placement id");
            creativeId = error == null ? UUID.randomUUID().toString() : null;
            BaseAdListener listener = adListener;
            if (listener == null) return;
            if (error != null) {
                listener.onAdFailedToLoad(this, error);
                return;
            }
            listener.onAdLoaded(this);
            if (banner) {
                listener.onAdStart(this);
                listener.onAdImpression(this);
            }
        });
    }

    void play() {
        boolean ready = canPlayAd();
        post(() -> {
            BaseAdListener listener = adListener;
            if (listener == null) return;
            if (!ready) {
                listener.onAdFailedToPlay(this, new VungleError(2001, "Ad is not loaded"));
                return;
            }
            listener.onAdStart(this);
            listener.onAdImpression(this);
            if (listener instanceof RewardedAdListener) ((RewardedAdListener) listener).onAdRewarded(this);
            listener.onAdEnd(this);
        });
    }

    void invalidate() { creativeId = null; }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
