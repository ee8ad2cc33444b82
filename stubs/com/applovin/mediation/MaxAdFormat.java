/* Stand-in for AppLovin MAX's MaxAdFormat: an ad format's label and size. */
package com.applovin.mediation;

import android.content.Context;

import com.applovin.sdk.AppLovinSdkUtils;

public final class MaxAdFormat {
    public static final MaxAdFormat BANNER = new MaxAdFormat("BANNER", 320, 50);
    public static final MaxAdFormat INTERSTITIAL = new MaxAdFormat("INTER", 0, 0);
    public static final MaxAdFormat REWARDED = new MaxAdFormat("REWARDED", 0, 0);
    public static final MaxAdFormat APP_OPEN = new MaxAdFormat("APPOPEN", 0, 0);

    private final String label;
    private final AppLovinSdkUtils.Size size;

    private MaxAdFormat(String label, int width, int height) {
        this.label = label;
        this.size = new AppLovinSdkUtils.Size(width, height);
    }

    public String getLabel() { return label; }

    public AppLovinSdkUtils.Size getSize() { return size; }

    /** The adaptive size at the screen's width: width / 6.4 high, kept within 50..90 dp. */
    public AppLovinSdkUtils.Size getAdaptiveSize(Context context) {
        android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = Math.round(metrics.widthPixels / metrics.density);
        return new AppLovinSdkUtils.Size(width, Math.max(size.getHeight(), Math.min(90, Math.round(width / 6.4f))));
    }

    @Override
    public String toString() { return "MaxAdFormat{label='" + label + "'}"; }
}
