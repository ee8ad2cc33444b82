package ads.cache

import android.os.Build

/**
 * Whether the device's Android version has been blocked from ad loading via remote
 * config. Fails closed (`true`) if the block list cannot be checked.
 */
object AndroidVersionGate {
    /**
     * Takes the major Android version (e.g. `"11"` from `"11.0.0"`) and checks its
     * membership in the configured block list. If the version cannot be read, `"6"` is
     * used instead. If the check itself throws, the failure is reported and `true` is
     * returned.
     */
    fun isAndroidVersionBlocked(): Boolean {
        return try {
            val majorVersion = runCatching {
                // A release without a dot is kept whole, so "14" stays "14".
                Build.VERSION.RELEASE.substringBefore(".")
            }.getOrDefault("6")

            SdkConfig.config.androidVersionBlocked.versions.contains(majorVersion)
        } catch (throwable: Throwable) {
            ErrorReporter.reportError(
                throwable.stackTraceToString(),
                "ANDROID_VERSION_BLOCKED_EXCEPTION"
            )
            // Any failure blocks ad loading rather than allowing it.
            true
        }
    }
}
