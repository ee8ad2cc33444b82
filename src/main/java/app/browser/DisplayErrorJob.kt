package app.browser

import com.draratix.android.sdk.utility.DraraTixLog
import kotlinx.coroutines.CoroutineScope

/**
 * Logs the [message], finishes the activity in the [presenter] and releases the presenter.
 */
class DisplayErrorJob(
    private val presenter: BrowserPresenter,
    private val message: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        DraraTixLog.d("DraraTixBrowserPresenter", "Dislay error occured while displaying the browser: $message")
        // Release still happens when there is no activity to finish.
        presenter.activity?.finish()
        presenter.release()
    }
}
