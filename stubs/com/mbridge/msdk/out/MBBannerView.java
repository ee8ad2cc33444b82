/*
 * Stand-in for Mintegral's MBBannerView: init sets size and ids; load posts loaded and the impression (or
 * the load failure) to the banner listener.
 */
package com.mbridge.msdk.out;

import android.content.Context;
import android.widget.FrameLayout;

public class MBBannerView extends FrameLayout {
    private BannerSize size;
    private String placementId;
    private String unitId;
    private BannerAdListener listener;
    private int refreshTime;
    private boolean released;

    public MBBannerView(Context context) {
        super(context);
    }

    public void init(BannerSize size, String placementId, String unitId) {
        this.size = size;
        this.placementId = placementId;
        this.unitId = unitId;
    }

    /**
     * The refresh time is ignored here; the real banner reloads on that interval.
     */
    public void setRefreshTime(int seconds) { refreshTime = seconds; }

    public void setBannerAdListener(BannerAdListener listener) { this.listener = listener; }

    /**
     * Nothing is drawn into this view, unlike the real banner.
     */
    public void load() {
        StandIn.post(() -> {
            if (released || listener == null) return;
            MBridgeIds ids = new MBridgeIds(placementId, unitId, null);
            String error = size == null ? "banner size not set: call init first" : StandIn.check(placementId, unitId);
            if (error != null) {
                listener.onLoadFailed(ids, error);
                return;
            }
            listener.onLoadSuccessed(ids);
            listener.onLogImpression(ids);
        });
    }

    public void release() {
        released = true;
        removeAllViews();
    }
}
