/*
 * Stand-in for BidMachine's BidMachine: initialize completes on the main looper once a source id is
 * given (the callback is not called for an empty one); consent, US privacy, logging and test mode are
 * kept as set.
 */
package io.bidmachine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class BidMachine {
    private static volatile boolean initialized;
    private static volatile boolean consent;
    private static volatile String consentString;
    private static volatile String usPrivacyString;
    private static volatile boolean loggingEnabled;
    private static volatile boolean testMode;

    private BidMachine() {}

    public static boolean isInitialized() { return initialized; }

    public static void initialize(Context context, String sourceId, InitializationCallback callback) {
        if (sourceId == null || sourceId.trim().isEmpty()) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            if (callback != null) callback.onInitialized();
        });
    }

    public static void setConsentConfig(boolean hasConsent, String consentString) {
        BidMachine.consent = hasConsent;
        BidMachine.consentString = consentString;
    }

    public static void setUSPrivacyString(String value) { usPrivacyString = value; }
    public static void setLoggingEnabled(boolean enabled) { loggingEnabled = enabled; }
    public static void setTestMode(boolean enabled) { testMode = enabled; }
}
