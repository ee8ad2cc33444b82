/* Stand-in for Vungle's RewardedAdListener: also hears the reward. */
package com.vungle.ads;

public interface RewardedAdListener extends InterstitialAdListener {
    void onAdRewarded(BaseAd baseAd);
}
