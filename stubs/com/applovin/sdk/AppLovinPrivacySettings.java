/* Stand-in for AppLovin's AppLovinPrivacySettings: the user's consent and do-not-sell flags, as set. */
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinPrivacySettings {
    private static volatile boolean hasUserConsent;
    private static volatile boolean doNotSell;

    private AppLovinPrivacySettings() {}

    public static void setHasUserConsent(boolean consent) { hasUserConsent = consent; }

    /**
     * Ignores context and keeps the flag in memory; AppLovin's SDK persists it.
     */
    public static void setHasUserConsent(boolean consent, Context context) { setHasUserConsent(consent); }

    public static boolean hasUserConsent() { return hasUserConsent; }

    public static void setDoNotSell(boolean value) { doNotSell = value; }

    public static void setDoNotSell(boolean value, Context context) { setDoNotSell(value); }

    public static boolean isDoNotSell() { return doNotSell; }
}
