/* Stand-in for Chartboost's Interstitial (see Ad). */
package com.chartboost.sdk.ads;

import com.chartboost.sdk.Mediation;
import com.chartboost.sdk.callbacks.InterstitialCallback;

public class Interstitial extends Ad {
    public Interstitial(String location, InterstitialCallback callback, Mediation mediation) {
        super(location, callback, false);
    }
}
