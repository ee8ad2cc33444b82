/*
 * Stand-in for Amazon Publisher Services' AdRegistration: registers the app id once (getInstance) and
 * keeps the MRAID, testing and logging settings as set. Bid requests fail until an app id is registered.
 */
package com.amazon.device.ads;

import android.content.Context;

public final class AdRegistration {
    private static volatile AdRegistration instance;
    private static volatile String[] mraidSupportedVersions = new String[0];
    private static volatile MRAIDPolicy mraidPolicy = MRAIDPolicy.DFP;
    private static volatile boolean testMode;
    private static volatile boolean logging;

    private final String appId;

    private AdRegistration(String appId) {
        this.appId = appId;
    }

    public static synchronized AdRegistration getInstance(String appId, Context context) {
        if (appId == null || appId.isEmpty()) throw new IllegalArgumentException("APS app id must not be empty");
        if (instance == null || !instance.appId.equals(appId)) instance = new AdRegistration(appId);
        return instance;
    }

    static boolean isInitialized() { return instance != null; }

    public static void setMRAIDSupportedVersions(String[] versions) { mraidSupportedVersions = versions.clone(); }

    public static void setMRAIDPolicy(MRAIDPolicy policy) { mraidPolicy = policy; }

    public static void enableTesting(boolean enabled) { testMode = enabled; }

    public static void enableLogging(boolean enabled) { logging = enabled; }
}
