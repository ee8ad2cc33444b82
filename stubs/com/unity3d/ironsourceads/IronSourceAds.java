/* Stand-in for ironSource ads' IronSourceAds: init completes on the main looper (fails for an empty app key). */
package com.unity3d.ironsourceads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;

public final class IronSourceAds {
    public enum AdFormat { BANNER, INTERSTITIAL, REWARDED, NATIVE_AD }

    private IronSourceAds() {}

    public static void init(Context context, InitRequest request, InitListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            String appKey = request.getAppKey();
            if (appKey == null || appKey.trim().isEmpty()) listener.onInitFailed(new IronSourceError(505, "Init failed: empty app key"));
            else listener.onInitSuccess();
        });
    }
}
