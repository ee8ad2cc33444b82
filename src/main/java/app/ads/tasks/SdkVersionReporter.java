/*
 * Appends the Google Mobile Ads SDK version and a suffix to the caller's builder, then reports the
 * message with the builder's whole text.
 */
package app.ads.tasks;

import com.google.android.gms.ads.MobileAds;

import tech.jalvalor.core_sdk.core.CrackleAdManager;

public abstract class SdkVersionReporter {
    public static void report(StringBuilder builder, String suffix, CrackleAdManager manager, String message) {
        builder.append(MobileAds.getVersion()).append(suffix);
        // toString runs after the append, so the report contains the builder's earlier contents
        // followed by the version and suffix.
        manager.reportSspException(message, builder.toString());
    }
}
