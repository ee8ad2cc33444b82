/* Stand-in for AppLovin MAX's MaxAdRequestListener: an ad request has started. */
package com.applovin.mediation;

public interface MaxAdRequestListener {
    void onAdRequestStarted(String adUnitId);
}
