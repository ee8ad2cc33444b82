/* Stand-in for Google Mobile Ads' RewardedAd (see FullScreenAd); show grants RewardItem.DEFAULT_REWARD. */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.ResponseInfo;

public final class RewardedAd extends FullScreenAd {
    private RewardedAd(String adUnitId, ResponseInfo responseInfo) {
        super(adUnitId, responseInfo);
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        FullScreenAd.customLoad(context, adUnitId, "Rewarded", callback, info -> new RewardedAd(adUnitId, info));
    }

    /**
     * This always returns one unit of an empty type; the real SDK returns the amount and type set
     * for the ad unit.
     */
    public RewardItem getRewardItem() { return RewardItem.DEFAULT_REWARD; }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        show(activity, RewardItem.DEFAULT_REWARD, listener);
    }
}
