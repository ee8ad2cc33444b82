/* Stand-in for Vungle's RewardedAd (see BaseAd). */
package com.vungle.ads;

import android.content.Context;

public class RewardedAd extends InterstitialAd {
    public RewardedAd(Context context, String placementId, AdConfig adConfig) {
        super(context, placementId, adConfig);
    }
}
