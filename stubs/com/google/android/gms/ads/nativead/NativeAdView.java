/* Stand-in for Google Mobile Ads' NativeAdView: holds the asset views of a native ad and binds the ad. */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Here the impression is recorded as soon as the ad is bound, whether or not the view is ever
 * shown; the real SDK records it only once the ad view is visible on screen.
 */
public final class NativeAdView extends FrameLayout {
    private View headlineView;
    private View bodyView;
    private View callToActionView;
    private View iconView;
    private View imageView;
    private View advertiserView;
    private View starRatingView;
    private View storeView;
    private MediaView mediaView;
    private NativeAd nativeAd;

    public NativeAdView(Context context) {
        super(context);
    }

    public View getHeadlineView() { return headlineView; }
    public void setHeadlineView(View view) { headlineView = view; }
    public View getBodyView() { return bodyView; }
    public void setBodyView(View view) { bodyView = view; }
    public View getCallToActionView() { return callToActionView; }
    public void setCallToActionView(View view) { callToActionView = view; }
    public View getIconView() { return iconView; }
    public void setIconView(View view) { iconView = view; }
    public View getImageView() { return imageView; }
    public void setImageView(View view) { imageView = view; }
    public View getAdvertiserView() { return advertiserView; }
    public void setAdvertiserView(View view) { advertiserView = view; }
    public View getStarRatingView() { return starRatingView; }
    public void setStarRatingView(View view) { starRatingView = view; }
    public View getStoreView() { return storeView; }
    public void setStoreView(View view) { storeView = view; }
    public MediaView getMediaView() { return mediaView; }

    public void setMediaView(MediaView view) {
        mediaView = view;
        if (view != null && nativeAd != null) view.setMediaContent(nativeAd.getMediaContent());
    }

    /** Binds the ad; its impression is counted once the binding is done. */
    public void setNativeAd(NativeAd ad) {
        nativeAd = ad;
        if (ad == null) return;
        if (mediaView != null) mediaView.setMediaContent(ad.getMediaContent());
        ad.recordImpression();
    }

    public void destroy() {
        if (nativeAd != null) nativeAd.destroy();
        nativeAd = null;
        removeAllViews();
    }
}
