/* Stand-in for AppLovin MAX's MaxAd: what is known about one loaded ad. */
package com.applovin.mediation;

import com.applovin.sdk.AppLovinSdkUtils;

public interface MaxAd {
    MaxAdFormat getFormat();
    AppLovinSdkUtils.Size getSize();
    String getAdUnitId();
    String getNetworkName();
    String getNetworkPlacement();
    String getPlacement();
    String getCreativeId();
    String getAdReviewCreativeId();
    double getRevenue();
    MaxAdWaterfallInfo getWaterfall();
    String getAdValue(String key);
    String getAdValue(String key, String defaultValue);
}
