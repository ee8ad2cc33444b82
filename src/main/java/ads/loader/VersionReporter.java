/*
 * Appends the MobileAds version and a separator to the caller's builder, then passes value
 * together with the builder's full text, earlier contents included, to reportSspException.
 */
package ads.loader;

import com.google.android.gms.ads.MobileAds;

import tech.jalvalor.core_sdk.core.CrackleAdManager;

public abstract class VersionReporter {
    public static void reportVersion(
            // The contents of this builder will be modified.
            StringBuilder sb,
            String separator,
            CrackleAdManager adManager,
            String value
    ) {
        sb.append(MobileAds.getVersion());
        sb.append(separator);
        adManager.reportSspException(value, sb.toString());
    }
}
