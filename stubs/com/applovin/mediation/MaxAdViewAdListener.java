/* Stand-in for AppLovin MAX's MaxAdViewAdListener: a MaxAdListener for banners, with expand and collapse. */
package com.applovin.mediation;

public interface MaxAdViewAdListener extends MaxAdListener {
    void onAdExpanded(MaxAd ad);
    void onAdCollapsed(MaxAd ad);
}
