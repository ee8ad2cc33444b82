/* Stand-in for Google Mobile Ads' RewardedInterstitialAd (see FullScreenAd); grants RewardItem.DEFAULT_REWARD. */
package com.google.android.gms.ads.rewardedinterstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.rewarded.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

public final class RewardedInterstitialAd extends FullScreenAd {
    private RewardedInterstitialAd(String adUnitId, ResponseInfo responseInfo) {
        super(adUnitId, responseInfo);
    }

    public static void load(Context context, String adUnitId, AdRequest request,
                            RewardedInterstitialAdLoadCallback callback) {
        // The context and request are not used here, while the real SDK sends the request with the
        // load.
        FullScreenAd.standInLoad(adUnitId, callback, info -> new RewardedInterstitialAd(adUnitId, info));
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        show(activity, RewardItem.DEFAULT_REWARD, listener);
    }
}
