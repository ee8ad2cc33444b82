/*
 * Stand-in for Mintegral's MBSplashHandler (app open): preLoad posts loaded (or the failure) to the load
 * listener; show reports shown, then dismissed, to the show listener.
 */
package com.mbridge.msdk.out;

import android.view.ViewGroup;

public class MBSplashHandler {
    private final String placementId;
    private final String unitId;
    private MBSplashLoadListener loadListener;
    private MBSplashShowListener showListener;
    private boolean ready;
    private boolean destroyed;

    public MBSplashHandler(String placementId, String unitId) {
        this.placementId = placementId;
        this.unitId = unitId;
    }

    public void setSplashLoadListener(MBSplashLoadListener listener) { this.loadListener = listener; }

    public void setSplashShowListener(MBSplashShowListener listener) { this.showListener = listener; }

    public void preLoad() { load(null); }

    private void load(String token) {
        StandIn.post(() -> {
            if (destroyed) return;
            MBridgeIds ids = new MBridgeIds(placementId, unitId, token);
            String error = StandIn.check(placementId, unitId);
            ready = error == null;
            if (loadListener == null) return;
            if (error != null) loadListener.onLoadFailed(ids, error, -1);
            else loadListener.onLoadSuccessed(ids, 1);
        });
    }

    public boolean isReady() { return ready && !destroyed; }

    /**
     * The token is ignored here, unlike the real handler, which checks readiness for that bid.
     */
    public boolean isReady(String token) { return isReady(); }

    public void show(ViewGroup group) { show(group, null); }

    /**
     * Nothing is added to the container here; the real splash shows the ad in it.
     */
    public void show(ViewGroup group, String token) {
        boolean wasReady = isReady();
        ready = false;
        StandIn.post(() -> {
            if (showListener == null) return;
            MBridgeIds ids = new MBridgeIds(placementId, unitId, token);
            if (!wasReady || group == null) {
                showListener.onShowFailed(ids, wasReady ? "container is null" : "ad is not ready");
                return;
            }
            showListener.onShowSuccessed(ids);
            showListener.onDismiss(ids, 1);
        });
    }

    public void onDestroy() {
        destroyed = true;
        ready = false;
    }
}
