/*
 * Stand-in for Fyber's InneractiveAdManager: initialize completes on the main looper (INVALID_APP_ID for
 * an app id that is not digits, else SUCCESSFULLY); consent, privacy string, mediation name and extra
 * data are kept as set.
 */
package com.fyber.inneractive.sdk.external;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class InneractiveAdManager {
    private static volatile boolean initialized;
    private static volatile Boolean gdprConsent;
    private static volatile String usPrivacyString;
    private static volatile String mediationName;
    private static volatile String mediationVersion;
    private static final Map<String, String> extraData = new ConcurrentHashMap<>();

    private InneractiveAdManager() {}

    public static boolean wasInitialized() { return initialized; }

    public static void initialize(Context context, String appId, OnFyberMarketplaceInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (appId == null || !appId.matches("\\d+")) {
                listener.onFyberMarketplaceInitialized(OnFyberMarketplaceInitializedListener.FyberInitStatus.INVALID_APP_ID);
                return;
            }
            initialized = true;
            listener.onFyberMarketplaceInitialized(OnFyberMarketplaceInitializedListener.FyberInitStatus.SUCCESSFULLY);
        });
    }

    public static void setGdprConsent(boolean consent) { gdprConsent = consent; }
    public static void clearGdprConsentData() { gdprConsent = null; }
    public static void setUSPrivacyString(String value) { usPrivacyString = value; }
    public static void clearUSPrivacyString() { usPrivacyString = null; }
    public static void setMediationName(String name) { mediationName = name; }
    public static void setMediationVersion(String version) { mediationVersion = version; }

    /** A null value removes the key. */
    public static void setExtraData(String key, String value) {
        if (value == null) extraData.remove(key); else extraData.put(key, value);
    }
}
