/*
 * Stand-in for Chartboost's Chartboost: data-use consents as set, and the SDK start, which completes on
 * the main looper (an error for an empty app id or signature, else success).
 */
package com.chartboost.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.events.StartError;
import com.chartboost.sdk.privacy.model.DataUseConsent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Chartboost {
    private static final Map<String, DataUseConsent> consents = new ConcurrentHashMap<>();
    private static volatile boolean started;

    private Chartboost() {}

    public interface StartCallback {
        void onStartCompleted(StartError error);
    }

    public static boolean isSdkStarted() { return started; }

    public static void addDataUseConsent(Context context, DataUseConsent consent) {
        consents.put(consent.getPrivacyStandard(), consent);
    }

    public static void startWithAppId(Context context, String appId, String appSignature, StartCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (appId == null || appId.isEmpty() || appSignature == null || appSignature.isEmpty()) {
                callback.onStartCompleted(new StartError(StartError.Code.INVALID_CREDENTIALS));
                return;
            }
            started = true;
            callback.onStartCompleted(null);
        });
    }
}
