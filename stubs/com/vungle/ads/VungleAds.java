/*
 * Stand-in for Vungle's VungleAds: init completes on the main looper (an error for an empty app id, else
 * success).
 */
package com.vungle.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class VungleAds {
    private static volatile boolean initialized;

    private VungleAds() {}

    public static boolean isInitialized() { return initialized; }

    public static void init(Context context, String appId, InitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (appId == null || appId.trim().isEmpty()) {
                listener.onError(new VungleError(6, "App id is invalid"));
                return;
            }
            initialized = true;
            listener.onSuccess();
        });
    }
}
