/*
 * Stand-in base of Google Mobile Ads' full-screen ads (interstitial, rewarded, rewarded interstitial, app
 * open): load posts to the main looper and hands the ad or the error to the callback; show reports showed,
 * impression, paid event, the reward for rewarded formats, then dismissed. Interstitial and rewarded ad
 * units whose config names a custom event load and show through its adapter first (customLoad).
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.rewarded.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

import java.util.function.Function;

public abstract class FullScreenAd {
    private final String adUnitId;
    private final ResponseInfo responseInfo;
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;
    private final boolean[] shown = new boolean[1];
    /** The custom event's ad that this ad shows, or null. */
    private Object mediationAd;
    private OnUserEarnedRewardListener rewardListener;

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

    /** As standInLoad, after the custom event that the ad unit's config names (StandIn.customEvent). */
    public static <T extends FullScreenAd> void customLoad(Context context, String adUnitId, String format,
                                                           AdLoadCallback<? super T> callback, Function<ResponseInfo, T> create) {
        String[] event = StandIn.customEvent(adUnitId);
        if (event == null) {
            standInLoad(adUnitId, callback, create);
            return;
        }
        long start = SystemClock.elapsedRealtime();
        Object[] ad = new Object[1];
        StandIn.loadCustom(event, context, format, (name, argument) -> {
            if (ad[0] != null) ((FullScreenAd) ad[0]).customEvent(name, argument);
        }, mediationAd -> {
            T loaded = create.apply(StandIn.customResponse(adUnitId, event[0], start));
            ((FullScreenAd) loaded).mediationAd = mediationAd;
            ad[0] = loaded;
            callback.onAdLoaded(loaded);
        }, () -> standInLoad(adUnitId, callback, create));
    }

    /** What the custom event's adapter reports of the shown ad, as the content callback hears it. */
    private void customEvent(String name, Object argument) {
        FullScreenContentCallback callback = fullScreenContentCallback;
        if (name.equals("onUserEarnedReward") && rewardListener != null) rewardListener.onUserEarnedReward((RewardItem) argument);
        if (callback == null) return;
        if (name.equals("onAdOpened")) callback.onAdShowedFullScreenContent();
        if (name.equals("reportAdImpression")) callback.onAdImpression();
        if (name.equals("reportAdImpression") && onPaidEventListener != null) StandIn.paid(onPaidEventListener);
        if (name.equals("reportAdClicked")) callback.onAdClicked();
        if (name.equals("onAdFailedToShow")) callback.onAdFailedToShowFullScreenContent((AdError) argument);
        if (name.equals("onAdClosed")) callback.onAdDismissedFullScreenContent();
    }

    public String getAdUnitId() { return adUnitId; }
    public ResponseInfo getResponseInfo() { return responseInfo; }
    public FullScreenContentCallback getFullScreenContentCallback() { return fullScreenContentCallback; }
    public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.fullScreenContentCallback = callback; }
    public OnPaidEventListener getOnPaidEventListener() { return onPaidEventListener; }
    public void setOnPaidEventListener(OnPaidEventListener listener) { this.onPaidEventListener = listener; }

    protected void show(Activity activity, RewardItem reward, OnUserEarnedRewardListener rewardListener) {
        if (mediationAd != null && !shown[0]) {
            shown[0] = true;
            this.rewardListener = rewardListener;
            if (mediationAd instanceof MediationRewardedAd) ((MediationRewardedAd) mediationAd).showAd(activity);
            else ((MediationInterstitialAd) mediationAd).showAd(activity);
            return;
        }
        StandIn.show(activity, fullScreenContentCallback, onPaidEventListener, reward, rewardListener, shown);
    }
}
