/*
 * Stand-in for ironSource's IronSource demand-only API: loads answer on the main looper by instance id (an
 * empty id or one that is not digits has no fill, code 509); a banner shows once loaded; a loaded
 * interstitial or rewarded video shows once: opened, the reward for rewarded video, then closed. Consent and
 * meta data are kept as set.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerListener;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener;
import com.ironsource.mediationsdk.logger.IronSourceError;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class IronSource {
    private static volatile ISDemandOnlyInterstitialListener interstitialListener;
    private static volatile ISDemandOnlyRewardedVideoListener rewardedListener;
    private static final Set<String> readyInterstitials = Collections.synchronizedSet(new HashSet<>());
    private static final Set<String> readyRewarded = Collections.synchronizedSet(new HashSet<>());
    private static final Map<String, ISDemandOnlyBannerLayout> banners = Collections.synchronizedMap(new HashMap<>());
    private static volatile boolean consent;
    private static final Map<String, String> metaData = Collections.synchronizedMap(new HashMap<>());

    private IronSource() {}

    public static void setConsent(boolean consent) { IronSource.consent = consent; }

    public static void setMetaData(String key, String value) { metaData.put(key, value); }

    /**
     * Fill depends only on the id in this stub: all digits succeeds, anything else gets code 509,
     * and no request is made, while ironSource asks its ad servers.
     */
    private static IronSourceError check(String instanceId) {
        return instanceId != null && instanceId.matches("\\d+") ? null : new IronSourceError(509, "No ads to show for instance " + instanceId);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * The size is ignored in this stub, while ironSource sizes the banner layout from it.
     */
    public static ISDemandOnlyBannerLayout createBannerForDemandOnly(Activity activity, ISBannerSize size) {
        return new ISDemandOnlyBannerLayout(activity);
    }

    public static void loadISDemandOnlyBanner(Activity activity, ISDemandOnlyBannerLayout layout, String instanceId) {
        layout.setPlacementName(instanceId);
        post(() -> {
            ISDemandOnlyBannerListener listener = layout.getBannerDemandOnlyListener();
            if (listener == null) return;
            IronSourceError error = check(instanceId);
            if (error != null) {
                listener.onBannerAdLoadFailed(instanceId, error);
                return;
            }
            banners.put(instanceId, layout);
            listener.onBannerAdLoaded(instanceId);
            listener.onBannerAdShown(instanceId);
        });
    }

    public static void destroyISDemandOnlyBanner(String instanceId) {
        ISDemandOnlyBannerLayout layout = instanceId == null ? null : banners.remove(instanceId);
        if (layout != null) {
            layout.setBannerDemandOnlyListener(null);
            layout.removeAllViews();
        }
    }

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) { interstitialListener = listener; }

    public static void loadISDemandOnlyInterstitial(Activity activity, String instanceId) {
        post(() -> {
            IronSourceError error = check(instanceId);
            if (error == null) readyInterstitials.add(instanceId);
            ISDemandOnlyInterstitialListener listener = interstitialListener;
            if (listener == null) return;
            if (error != null) listener.onInterstitialAdLoadFailed(instanceId, error);
            else listener.onInterstitialAdReady(instanceId);
        });
    }

    public static boolean isISDemandOnlyInterstitialReady(String instanceId) { return readyInterstitials.contains(instanceId); }

    public static void showISDemandOnlyInterstitial(String instanceId) {
        boolean ready = readyInterstitials.remove(instanceId);
        post(() -> {
            ISDemandOnlyInterstitialListener listener = interstitialListener;
            if (listener == null) return;
            if (!ready) {
                listener.onInterstitialAdShowFailed(instanceId, new IronSourceError(509, "No ads to show"));
                return;
            }
            listener.onInterstitialAdOpened(instanceId);
            listener.onInterstitialAdClosed(instanceId);
        });
    }

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) { rewardedListener = listener; }

    public static void loadISDemandOnlyRewardedVideo(Activity activity, String instanceId) {
        post(() -> {
            IronSourceError error = check(instanceId);
            if (error == null) readyRewarded.add(instanceId);
            ISDemandOnlyRewardedVideoListener listener = rewardedListener;
            if (listener == null) return;
            if (error != null) listener.onRewardedVideoAdLoadFailed(instanceId, error);
            else listener.onRewardedVideoAdLoadSuccess(instanceId);
        });
    }

    public static boolean isISDemandOnlyRewardedVideoAvailable(String instanceId) { return readyRewarded.contains(instanceId); }

    public static void showISDemandOnlyRewardedVideo(String instanceId) {
        boolean ready = readyRewarded.remove(instanceId);
        post(() -> {
            ISDemandOnlyRewardedVideoListener listener = rewardedListener;
            if (listener == null) return;
            if (!ready) {
                listener.onRewardedVideoAdShowFailed(instanceId, new IronSourceError(509, "No ads to show"));
                return;
            }
            // Opened, rewarded and closed come back to back with nothing played in this stub,
            // while ironSource reports them as the user watches and closes the video.
            listener.onRewardedVideoAdOpened(instanceId);
            listener.onRewardedVideoAdRewarded(instanceId);
            listener.onRewardedVideoAdClosed(instanceId);
        });
    }
}
