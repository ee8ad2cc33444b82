/* Stand-in for Chartboost's Rewarded (see Ad). */
package com.chartboost.sdk.ads;

import com.chartboost.sdk.Mediation;
import com.chartboost.sdk.callbacks.RewardedCallback;

public class Rewarded extends Ad {
    public Rewarded(String location, RewardedCallback callback, Mediation mediation) {
        super(location, callback, false);
    }
}
