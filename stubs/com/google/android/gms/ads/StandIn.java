/*
 * Stand-in helper for the Google Mobile Ads stand-in (com.google.android.gms.ads): posts ad work on the
 * main looper and checks ad unit ids. An empty id is an invalid request; an id that is neither an AdMob
 * unit ("ca-app-pub-...") nor an Ad Manager unit ("/network/...") has no fill.
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.rewarded.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

public final class StandIn {
    public static final String DOMAIN = "com.google.android.gms.ads";

    private StandIn() {}

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** The load error for this ad unit id, or null when an ad loads. */
    public static LoadAdError check(String adUnitId) {
        if (adUnitId == null || adUnitId.isEmpty()) {
            return new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid request: empty ad unit id",
                    StandIn.DOMAIN, null, null);
        }
        if (!adUnitId.startsWith("ca-app-pub-") && !adUnitId.startsWith("/")) {
            return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill for unknown ad unit " + adUnitId,
                    StandIn.DOMAIN, null, null);
        }
        return null;
    }

    /** The response info of an ad loaded for this unit, with its latency since start (elapsedRealtime). */
    public static ResponseInfo response(String adUnitId, long start) {
        return new ResponseInfo(adUnitId, android.os.SystemClock.elapsedRealtime() - start);
    }

    /** The stand-in serves no paid creatives: each paid event is worth nothing. */
    public static void paid(OnPaidEventListener listener) {
        listener.onPaidEvent(AdValue.zero());
    }

    /** Shows a full-screen ad: showed, impression, paid event, reward (if any), dismissed. */
    static void show(Activity activity, FullScreenContentCallback callback,
                            OnPaidEventListener paid, RewardItem reward, OnUserEarnedRewardListener rewardListener,
                            boolean[] shown) {
        post(() -> {
            if (activity == null || activity.isFinishing() || shown[0]) {
                if (callback != null) {
                    callback.onAdFailedToShowFullScreenContent(new AdError(shown[0] ? 1 : 0,
                            shown[0] ? "The ad has already been shown." : "No activity to show the ad in.",
                            StandIn.DOMAIN));
                }
                return;
            }
            shown[0] = true;
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
                callback.onAdImpression();
            }
            if (paid != null) paid(paid);
            if (rewardListener != null && reward != null) rewardListener.onUserEarnedReward(reward);
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
    }
}
