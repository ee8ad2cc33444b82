/*
 * Clears the presenter's busy flag, then enables or disables the forward button; the button is
 * left alone when no activity is attached.
 */
package app.browser

import com.draratix.android.sdk.utility.DraraTixLog

class ForwardNavigationUpdater(
    private val enabled: Boolean,
    private val presenter: BrowserPresenter
) {
    fun update() {
        DraraTixLog.d("DraraTixBrowserPresenter", "Updating forward navigation to ($enabled)")
        // Clearing busy lets the next back press through.
        presenter.busy = false
        presenter.activity?.let { it.binding!!.navigation.forwardButton.isEnabled = enabled }
    }
}
