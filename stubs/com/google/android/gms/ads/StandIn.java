/*
 * Stand-in helper for the Google Mobile Ads stand-in (com.google.android.gms.ads): posts ad work on the
 * main looper and checks ad unit ids. An empty id is an invalid request; an id that is neither an AdMob
 * unit ("ca-app-pub-...") nor an Ad Manager unit ("/network/...") has no fill. An ad unit whose mediation
 * config names a custom event asks that event's adapter first (customEvent, loadCustom).
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.rewarded.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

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

    /** The response info of an ad that a custom event's adapter served. */
    static ResponseInfo customResponse(String adUnitId, String adapterClass, long start) {
        return new ResponseInfo(adUnitId, android.os.SystemClock.elapsedRealtime() - start, adapterClass);
    }

    /**
     * The custom event that an ad unit's mediation config puts first, as AdMob is told by its dashboard:
     * the setting (system property) "gma.custom_events" lists "adUnitId=adapterClass:label:parameter"
     * entries, ","-separated. Null when the ad unit names none.
     */
    static String[] customEvent(String adUnitId) {
        for (String entry : System.getProperty("gma.custom_events", "").split(",")) {
            String[] unit = entry.trim().split("=", 2);
            String[] event = unit.length == 2 && unit[0].equals(adUnitId) ? unit[1].split(":", 3) : null;
            if (event != null && event.length == 3) return event;
        }
        return null;
    }

    /**
     * Loads through a custom event as AdMob does: its adapter class is made by reflection, initialized,
     * and asked (format "Interstitial", "Rewarded" or "Banner") with the server parameters "label" and
     * "parameter". The adapter's ad reaches `loaded`; the callback that AdMob hands back for it passes the
     * ad's events on by name (onAdOpened, reportAdImpression, reportAdClicked, onAdFailedToShow,
     * onUserEarnedReward, onAdClosed, ...) to `events`. A failure runs `failed`. All on the main looper.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void loadCustom(String[] event, Context context, String format, BiConsumer<String, Object> events,
                           Consumer<Object> loaded, Runnable failed) {
        try {
            Adapter adapter = (Adapter) Class.forName(event[0]).getConstructor().newInstance();
            Bundle parameters = new Bundle();
            parameters.putString("label", event[1]);
            parameters.putString("parameter", event[2]);
            Object adCallback = Proxy.newProxyInstance(Adapter.class.getClassLoader(), new Class<?>[] {
                    MediationInterstitialAdCallback.class, MediationRewardedAdCallback.class, MediationBannerAdCallback.class},
                    (proxy, method, args) -> {
                        if (method.getDeclaringClass() == Object.class) {
                            return method.getName().equals("equals") ? proxy == args[0]
                                    : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "MediationAdCallback";
                        }
                        Object argument = args == null || args.length == 0 ? null : args[0];
                        post(() -> events.accept(method.getName(), argument));
                        return null;
                    });
            MediationAdLoadCallback load = new MediationAdLoadCallback() {
                @Override public Object onSuccess(Object ad) {
                    post(() -> loaded.accept(ad));
                    return adCallback;
                }
                @Override public void onFailure(AdError error) { post(failed); }
            };
            adapter.initialize(context, new InitializationCompleteCallback() {
                @Override public void onInitializationSucceeded() {
                    if (format.equals("Interstitial")) adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(context, parameters), load);
                    if (format.equals("Rewarded")) adapter.loadRewardedAd(new MediationRewardedAdConfiguration(context, parameters), load);
                    if (format.equals("Banner")) adapter.loadBannerAd(new MediationBannerAdConfiguration(context, parameters), load);
                }
                @Override public void onInitializationFailed(String error) { post(failed); }
            }, Collections.singletonList(new MediationConfiguration(parameters)));
        } catch (ReflectiveOperationException | RuntimeException e) {
            post(failed);
        }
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
