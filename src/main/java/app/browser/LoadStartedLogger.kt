/*
 * Writes a debug log entry recording that a web view load started.
 */
package app.browser

import com.draratix.android.sdk.utility.DraraTixLog

class LoadStartedLogger(
    private val message: String
) {
    fun log() {
        DraraTixLog.d("DraraTixBrowserPresenter", "webViewLoadStarted $message")
    }
}
