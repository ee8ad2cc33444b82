/* Stand-in for AppLovin MAX's MaxAdReviewListener: the creative id of a shown ad. */
package com.applovin.mediation;

public interface MaxAdReviewListener {
    void onCreativeIdGenerated(String creativeId, MaxAd ad);
}
