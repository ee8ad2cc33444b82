/*
 * Stand-in for Mintegral's Campaign: one native ad's assets. The stand-in serves no creatives: the app
 * name is the unit id it was loaded for, the other texts and urls are empty and there is no video.
 */
package com.mbridge.msdk.out;

import android.graphics.drawable.Drawable;

public class Campaign {
    private final String appName;

    public Campaign(String appName) {
        this.appName = appName;
    }

    public String getAppName() { return appName; }
    public String getAppDesc() { return ""; }
    public String getAdCall() { return ""; }
    public String getIconUrl() { return ""; }
    public String getImageUrl() { return ""; }
    public double getRating() { return 0; }
    public int getVideoLength() { return 0; }
    public Drawable getBigDrawable() { return null; }
    public Drawable getIconDrawable() { return null; }
}
