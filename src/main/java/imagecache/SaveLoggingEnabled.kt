/*
 * Sets the logging override at once, then persists it synchronously with commit and returns
 * whether the write succeeded; loadLoggingEnabled reads the same key.
 */
package imagecache

import android.content.Context
import com.draratix.android.sdk.utility.DraraTixLog

internal suspend fun Context.saveLoggingEnabled(enabled: Boolean): Boolean {
    DraraTixLog.isLoggingOverrideFromServerEnabled = enabled
    return getSharedPreferences("draratix_prefs_internal", Context.MODE_PRIVATE)
        .edit()
        .putBoolean("ALL_LOGGING_ENABLED_PREF", enabled)
        .commit()
}
