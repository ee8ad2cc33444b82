/* Stand-in for Unity Ads' BannerView: load reports loaded then shown (or the failure) to its listener. */
package com.unity3d.services.banners;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.unity3d.ads.UnityAds;

public class BannerView extends RelativeLayout {
    public interface IListener {
        void onBannerLoaded(BannerView bannerView);
        void onBannerShown(BannerView bannerView);
        void onBannerClick(BannerView bannerView);
        void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo errorInfo);
        void onBannerLeftApplication(BannerView bannerView);
    }

    private final String placementId;
    private IListener listener;
    private boolean destroyed;

    /**
     * The size is ignored here, while the real BannerView requests and lays out a banner of that
     * size.
     */
    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
        this.placementId = placementId;
    }

    public String getPlacementId() { return placementId; }
    public IListener getListener() { return listener; }
    public void setListener(IListener listener) { this.listener = listener; }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            IListener current = listener;
            if (destroyed || current == null) return;
            if (!UnityAds.isInitialized()) {
                current.onBannerFailedToLoad(this, new BannerErrorInfo("Unity Ads is not initialized"));
            } else if (placementId == null || placementId.isEmpty()) {
                current.onBannerFailedToLoad(this, new BannerErrorInfo("Empty placement id"));
            } else {
                // Every load succeeds here once Unity Ads is initialized, while the real banner
                // requests an ad and can fail with no fill.
                current.onBannerLoaded(this);
                current.onBannerShown(this);
            }
        });
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
