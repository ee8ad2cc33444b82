/* Stand-in for Chartboost's DismissEvent. */
package com.chartboost.sdk.events;

import com.chartboost.sdk.ads.Ad;

public class DismissEvent extends AdEvent {
    public DismissEvent(String adID, Ad ad) {
        super(adID, ad);
    }
}
