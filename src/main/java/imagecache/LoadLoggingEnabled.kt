/*
 * Restores the server logging override from private preferences; it defaults to false when nothing
 * was saved.
 */
package imagecache

import android.content.Context
import com.draratix.android.sdk.utility.DraraTixLog

suspend fun Context.loadLoggingEnabled() {
    val preferences = getSharedPreferences("draratix_prefs_internal", Context.MODE_PRIVATE)
    DraraTixLog.isLoggingOverrideFromServerEnabled = preferences.getBoolean("ALL_LOGGING_ENABLED_PREF", false)
}
