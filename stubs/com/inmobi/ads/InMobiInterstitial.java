/*
 * Stand-in for InMobi's InMobiInterstitial (interstitial and rewarded): load posts loaded (or the
 * failure); show reports displayed, the impression, the rewards unlocked, then dismissed. The stand-in
 * cannot tell the two formats apart, so every shown ad unlocks its (empty) rewards.
 */
package com.inmobi.ads;

import android.content.Context;

import com.inmobi.ads.listeners.InterstitialAdEventListener;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

public class InMobiInterstitial {
    private final long placementId;
    private final InterstitialAdEventListener listener;
    private Map<String, String> extras;
    private AdMetaInfo loaded;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void setExtras(Map<String, String> extras) { this.extras = extras; }

    public boolean isReady() { return loaded != null; }

    public void load() {
        StandIn.post(() -> {
            InMobiAdRequestStatus error = StandIn.check(placementId);
            if (error != null) {
                loaded = null;
                listener.onAdLoadFailed(this, error);
                return;
            }
            loaded = new AdMetaInfo(UUID.randomUUID().toString(), null);
            listener.onAdLoadSucceeded(this, loaded);
        });
    }

    public void show() {
        AdMetaInfo info = loaded;
        loaded = null;
        StandIn.post(() -> {
            if (info == null) {
                listener.onAdDisplayFailed(this);
                return;
            }
            listener.onAdDisplayed(this, info);
            listener.onAdImpression(this);
            listener.onRewardsUnlocked(this, Collections.emptyMap());
            listener.onAdDismissed(this);
        });
    }
}
