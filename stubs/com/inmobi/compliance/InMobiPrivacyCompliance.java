/* Stand-in for InMobi's InMobiPrivacyCompliance: the do-not-sell flag, as set. */
package com.inmobi.compliance;

public final class InMobiPrivacyCompliance {
    private static volatile boolean doNotSell;

    private InMobiPrivacyCompliance() {}

    public static void setDoNotSell(boolean value) { doNotSell = value; }
}
