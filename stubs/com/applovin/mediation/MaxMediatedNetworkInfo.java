/* Stand-in for AppLovin MAX's MaxMediatedNetworkInfo: a network of the waterfall. */
package com.applovin.mediation;

public interface MaxMediatedNetworkInfo {
    String getName();
}
