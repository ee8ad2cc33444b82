/* Stand-in for Chartboost's Banner: a banner view (see Ad for cache and show). */
package com.chartboost.sdk.ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.chartboost.sdk.Mediation;
import com.chartboost.sdk.callbacks.BannerCallback;

public class Banner extends FrameLayout {
    public enum BannerSize { STANDARD, MEDIUM, LEADERBOARD }

    private final Ad ad;

    /**
     * Ignores size and draws nothing, unlike Chartboost's Banner, which displays the ad.
     */
    public Banner(Context context, String location, BannerSize size, BannerCallback callback, Mediation mediation) {
        super(context);
        ad = new Ad(location, callback, true) {};
    }

    public void cache() { ad.cache(); }

    public void show() { ad.show(); }

    public void clearCache() { ad.clearCache(); }

    public void detach() {
        if (getParent() instanceof android.view.ViewGroup) ((android.view.ViewGroup) getParent()).removeView(this);
    }
}
