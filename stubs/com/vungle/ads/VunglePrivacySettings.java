/* Stand-in for Vungle's VunglePrivacySettings: GDPR, CCPA and COPPA flags, as set. */
package com.vungle.ads;

public final class VunglePrivacySettings {
    private static volatile boolean gdprConsent;
    private static volatile String gdprMessageVersion;
    private static volatile boolean ccpaOptIn = true;
    private static volatile boolean coppa;

    private VunglePrivacySettings() {}

    /**
     * These flags are only stored here, while Vungle applies them to its ad requests.
     */
    public static void setGDPRStatus(boolean optIn, String messageVersion) {
        gdprConsent = optIn;
        gdprMessageVersion = messageVersion;
    }

    public static void setCCPAStatus(boolean optIn) { ccpaOptIn = optIn; }

    public static void setCOPPAStatus(boolean isUserCoppa) { coppa = isUserCoppa; }
}
