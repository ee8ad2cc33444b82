/* Stand-in for Chartboost's ImpressionEvent. */
package com.chartboost.sdk.events;

import com.chartboost.sdk.ads.Ad;

public class ImpressionEvent extends AdEvent {
    public ImpressionEvent(String adID, Ad ad) {
        super(adID, ad);
    }
}
