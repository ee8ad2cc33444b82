package app.updater

import android.util.Log

/**
 * Logs the text on the updater's debug log.
 */
internal fun String.logDebug() {
    Log.d("IgniteAppUpdater", this)
}
