/* Stand-in for Chartboost's RewardEvent. */
package com.chartboost.sdk.events;

import com.chartboost.sdk.ads.Ad;

public class RewardEvent extends AdEvent {
    public RewardEvent(String adID, Ad ad) {
        super(adID, ad);
    }
}
