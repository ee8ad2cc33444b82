package app.browser

import com.draratix.android.sdk.utility.DraraTixLog
import kotlinx.coroutines.CoroutineScope

/**
 * Clears the presenter's busy flag and sets whether the back button of its activity is enabled.
 */
class BackNavigationJob(
    private val enabled: Boolean,
    private val presenter: BrowserPresenter
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        DraraTixLog.d("DraraTixBrowserPresenter", "Updating back navigation to ($enabled)")
        // Cleared first, so back presses resume even if the button update fails.
        presenter.busy = false
        presenter.activity?.also { activity ->
            activity.binding!!.navigation.backButton.isEnabled = enabled
        }
    }
}
