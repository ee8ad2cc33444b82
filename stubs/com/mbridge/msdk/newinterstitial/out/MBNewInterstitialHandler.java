/*
 * Stand-in for Mintegral's MBNewInterstitialHandler: load posts campaign and resource loaded (or the
 * failure) to the listener; show reports shown, then closed.
 */
package com.mbridge.msdk.newinterstitial.out;

import android.content.Context;

import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;
import com.mbridge.msdk.out.StandIn;

public class MBNewInterstitialHandler {
    private final String placementId;
    private final String unitId;
    private NewInterstitialListener listener;
    private boolean ready;
    /**
     * The mute choice is stored but never read here; the real handler applies it to playback.
     */
    private int mute;

    public MBNewInterstitialHandler(Context context, String placementId, String unitId) {
        this.placementId = placementId;
        this.unitId = unitId;
    }

    public void setInterstitialVideoListener(NewInterstitialListener listener) { this.listener = listener; }

    /** 1 plays the video muted, 2 with sound. */
    public void playVideoMute(int mute) { this.mute = mute; }

    public void load() {
        StandIn.post(() -> {
            MBridgeIds ids = new MBridgeIds(placementId, unitId, null);
            String error = StandIn.check(placementId, unitId);
            ready = error == null;
            if (listener == null) return;
            if (error != null) {
                listener.onResourceLoadFail(ids, error);
            } else {
                listener.onLoadCampaignSuccess(ids);
                listener.onResourceLoadSuccess(ids);
            }
        });
    }

    public boolean isReady() { return ready; }

    /**
     * No ad activity opens here; the real show plays the ad full screen.
     */
    public void show() {
        boolean wasReady = ready;
        ready = false;
        StandIn.post(() -> {
            if (listener == null) return;
            MBridgeIds ids = new MBridgeIds(placementId, unitId, null);
            if (!wasReady) {
                listener.onShowFail(ids, "ad is not ready");
                return;
            }
            listener.onAdShow(ids);
            listener.onAdClose(ids, new RewardInfo(false, "", "0"));
        });
    }

    public void clearVideoCache() { ready = false; }
}
