/*
 * Stand-in for Mintegral's MBRewardVideoHandler: load posts loaded (or the failure) to the listener; show
 * reports shown, video complete, then closed with the reward earned.
 */
package com.mbridge.msdk.out;

import android.content.Context;

public class MBRewardVideoHandler {
    private final String placementId;
    private final String unitId;
    private RewardVideoListener listener;
    private boolean ready;
    /**
     * The mute choice is stored but never read here; the real handler applies it to playback.
     */
    private int mute;

    public MBRewardVideoHandler(Context context, String placementId, String unitId) {
        this.placementId = placementId;
        this.unitId = unitId;
    }

    public void setRewardVideoListener(RewardVideoListener listener) { this.listener = listener; }

    /** 1 plays the video muted, 2 with sound. */
    public void playVideoMute(int mute) { this.mute = mute; }

    public void load() {
        StandIn.post(() -> {
            MBridgeIds ids = new MBridgeIds(placementId, unitId, null);
            String error = StandIn.check(placementId, unitId);
            ready = error == null;
            if (listener == null) return;
            if (error != null) {
                listener.onVideoLoadFail(ids, error);
            } else {
                listener.onLoadSuccess(ids);
                listener.onVideoLoadSuccess(ids);
            }
        });
    }

    public boolean isReady() { return ready; }

    /**
     * No ad activity opens here; the real show plays the video full screen.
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
            listener.onVideoComplete(ids);
            listener.onAdClose(ids, new RewardInfo(true, "", "1"));
        });
    }

    public void clearVideoCache() { ready = false; }
}
