/*
 * Stand-in base of Google Mobile Ads' full-screen ads (interstitial, rewarded, rewarded interstitial, app
 * open): load posts to the main looper and hands the ad or the error to the callback; show reports showed,
 * impression, paid event, the reward for rewarded formats, then dismissed.
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.SystemClock;

import com.google.android.gms.ads.rewarded.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

import java.util.function.Function;

public abstract class FullScreenAd {
    private final String adUnitId;
    private final ResponseInfo responseInfo;
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;
    private final boolean[] shown = new boolean[1];

    protected FullScreenAd(String adUnitId, ResponseInfo responseInfo) {
        this.adUnitId = adUnitId;
        this.responseInfo = responseInfo;
    }

    public static <T extends FullScreenAd> void standInLoad(String adUnitId, AdLoadCallback<? super T> callback,
                                                    Function<ResponseInfo, T> create) {
        long start = SystemClock.elapsedRealtime();
        StandIn.post(() -> {
            LoadAdError error = StandIn.check(adUnitId);
            if (error != null) {
                callback.onAdFailedToLoad(error);
            } else {
                callback.onAdLoaded(create.apply(StandIn.response(adUnitId, start)));
            }
        });
    }

    public String getAdUnitId() { return adUnitId; }
    public ResponseInfo getResponseInfo() { return responseInfo; }
    public FullScreenContentCallback getFullScreenContentCallback() { return fullScreenContentCallback; }
    public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.fullScreenContentCallback = callback; }
    public OnPaidEventListener getOnPaidEventListener() { return onPaidEventListener; }
    public void setOnPaidEventListener(OnPaidEventListener listener) { this.onPaidEventListener = listener; }

    protected void show(Activity activity, RewardItem reward, OnUserEarnedRewardListener rewardListener) {
        StandIn.show(activity, fullScreenContentCallback, onPaidEventListener, reward, rewardListener, shown);
    }
}
