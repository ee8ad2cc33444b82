/*
 * Stand-in for Google Mobile Ads' NativeAd. The stand-in serves no creatives: its headline is the ad unit
 * id it was loaded for, the other assets are absent and its media has no video. Binding it to a
 * NativeAdView counts the impression and reports the paid event.
 */
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StandIn;

import java.util.Collections;
import java.util.List;

public class NativeAd {
    private final String headline;
    private final ResponseInfo responseInfo;
    private final AdListener adListener;
    private final MediaContent mediaContent = () -> false;
    private OnPaidEventListener onPaidEventListener;
    private boolean impressionRecorded;
    private boolean destroyed;

    /** Made by the stand-in's AdLoader. */
    public NativeAd(String adUnitId, ResponseInfo responseInfo, AdListener adListener) {
        this.headline = adUnitId;
        this.responseInfo = responseInfo;
        this.adListener = adListener;
    }

    public String getHeadline() { return headline; }
    public String getBody() { return null; }
    public String getCallToAction() { return null; }
    public String getAdvertiser() { return null; }
    public String getStore() { return null; }
    public Double getStarRating() { return null; }
    public Image getIcon() { return null; }
    public List<Image> getImages() { return Collections.emptyList(); }
    public MediaContent getMediaContent() { return mediaContent; }
    public ResponseInfo getResponseInfo() { return responseInfo; }

    public void setOnPaidEventListener(OnPaidEventListener listener) { this.onPaidEventListener = listener; }

    public void destroy() { destroyed = true; }

    void recordImpression() {
        StandIn.post(() -> {
            if (impressionRecorded || destroyed) return;
            impressionRecorded = true;
            if (adListener != null) adListener.onAdImpression();
            if (onPaidEventListener != null) StandIn.paid(onPaidEventListener);
        });
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();
        public abstract Uri getUri();
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
