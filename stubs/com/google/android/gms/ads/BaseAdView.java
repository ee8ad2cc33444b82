/*
 * Stand-in for Google Mobile Ads' BaseAdView, the banner view behind AdView and AdManagerAdView: loadAd
 * loads on the main looper and reports loaded, impression and paid event (or the load error) to its
 * listeners. An ad unit whose config names a custom event loads through its adapter first and shows the
 * adapter's view (StandIn.loadCustom).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.SystemClock;
import android.widget.FrameLayout;

import com.google.android.gms.ads.mediation.MediationBannerAd;

public abstract class BaseAdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private ResponseInfo responseInfo;
    private boolean destroyed;

    protected BaseAdView(Context context) {
        super(context);
    }

    public String getAdUnitId() { return adUnitId; }
    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }
    public AdSize getAdSize() { return adSize; }
    public void setAdSize(AdSize adSize) { this.adSize = adSize; }
    public AdListener getAdListener() { return adListener; }
    public void setAdListener(AdListener adListener) { this.adListener = adListener; }
    public void setOnPaidEventListener(OnPaidEventListener listener) { this.onPaidEventListener = listener; }
    public ResponseInfo getResponseInfo() { return responseInfo; }

    public void loadAd(AdRequest request) {
        long start = SystemClock.elapsedRealtime();
        String[] event = adSize != null ? StandIn.customEvent(adUnitId) : null;
        if (event != null) {
            StandIn.loadCustom(event, getContext(), "Banner", (name, argument) -> {
                if (destroyed || adListener == null) return;
                if (name.equals("reportAdImpression")) adListener.onAdImpression();
                if (name.equals("reportAdImpression") && onPaidEventListener != null) StandIn.paid(onPaidEventListener);
                if (name.equals("reportAdClicked")) adListener.onAdClicked();
            }, ad -> {
                if (destroyed) return;
                removeAllViews();
                addView(((MediationBannerAd) ad).getView());
                responseInfo = StandIn.customResponse(adUnitId, event[0], start);
                if (adListener != null) adListener.onAdLoaded();
            }, () -> loadOwn(start));
            return;
        }
        loadOwn(start);
    }

    private void loadOwn(long start) {
        StandIn.post(() -> {
            if (destroyed) return;
            LoadAdError error = StandIn.check(adUnitId);
            if (error == null && adSize == null) {
                error = new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "The ad size must be set before loadAd.",
                        StandIn.DOMAIN, null, null);
            }
            AdListener listener = adListener;
            if (error != null) {
                if (listener != null) listener.onAdFailedToLoad(error);
                return;
            }
            if (listener != null) listener.onAdLoaded();
            delivered(StandIn.response(adUnitId, start));
        });
    }

    /** The ad is in the view: its impression and paid event follow on the main looper. */
    void delivered(ResponseInfo info) {
        responseInfo = info;
        StandIn.post(() -> {
            if (destroyed) return;
            if (adListener != null) adListener.onAdImpression();
            if (onPaidEventListener != null) StandIn.paid(onPaidEventListener);
        });
    }

    public void pause() {}

    public void resume() {}

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
