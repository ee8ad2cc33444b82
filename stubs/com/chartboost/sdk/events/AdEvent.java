/* Stand-in for Chartboost's ad events: the ad an event is about, and its creative id when known. */
package com.chartboost.sdk.events;

import com.chartboost.sdk.ads.Ad;

public class AdEvent {
    private final String adID;
    private final Ad ad;

    public AdEvent(String adID, Ad ad) {
        this.adID = adID;
        this.ad = ad;
    }

    public String getAdID() { return adID; }

    public Ad getAd() { return ad; }
}
