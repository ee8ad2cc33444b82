/*
 * Forwards browser callbacks to the UI thread for a presenter it holds only weakly. Each callback
 * launches a coroutine in the presenter's coroutine scope, gives up if the presenter has been
 * garbage collected, then switches to Dispatchers.Main and runs a job class or a short lambda
 * against the presenter's activity. The methods return at once, so the UI work happens later and
 * in launch order only as far as the dispatcher keeps it. When the activity is null, the job does
 * nothing.
 */
package app.browser

import com.draratix.android.sdk.utility.DraraTixLog
import java.lang.ref.WeakReference
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BrowserController(
    presenter: BrowserPresenter,
    private val scope: BrowserPresenter,
) : BrowserCallbacks, CoroutineScope {
    /**
     * The weak reference keeps the controller from holding the presenter alive; once it is
     * collected, every callback becomes a no-op.
     */
    private val presenterRef = WeakReference(presenter)

    /**
     * This is read from the second constructor argument on every access, so launched coroutines
     * are children of that scope's job and are cancelled along with it.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineScope.coroutineContext

    /**
     * Runs ActivityAttachJob, which hands the activity to its own controller's attach.
     */
    override fun captureImage() {
        launch {
            val presenter = presenterRef.get() ?: return@launch
            withContext(Dispatchers.Main, ActivityAttachJob(presenter))
        }
    }

    override fun closeBrowser() {
        launch {
            val presenter = presenterRef.get() ?: return@launch
            withContext(Dispatchers.Main, FinishActivityJob(presenter))
        }
    }

    override fun createCalendarEvent(data: String) {
        launch {
            val presenter = presenterRef.get() ?: return@launch
            withContext(Dispatchers.Main, CreateCalendarEventJob(presenter, data))
        }
    }

    override fun displayError(message: String) {
        launch {
            val presenter = presenterRef.get() ?: return@launch
            withContext(Dispatchers.Main, DisplayErrorJob(presenter, message))
        }
    }

    /**
     * Does nothing when either the activity or its activityController is null.
     */
    override fun openOutsideApplication(url: String) {
        launch {
            val presenter = presenterRef.get() ?: return@launch
            withContext(Dispatchers.Main) {
                presenter.activity?.activityController?.openOutsideApplication(url)
            }
        }
    }

    override fun openShareSheet(data: String) {
        launch {
            val presenter = presenterRef.get() ?: return@launch
            withContext(Dispatchers.Main, OpenShareSheetJob(presenter, data))
        }
    }

    override fun permissionRequest(permissions: String, requestCode: Int) {
        launch {
            val presenter = presenterRef.get() ?: return@launch
            withContext(Dispatchers.Main, RequestPermissionsJob(presenter, permissions, requestCode))
        }
    }

    /**
     * BackNavigationJob also clears the busy flag that BackPressedCallback sets, so back presses
     * are accepted again after this runs.
     */
    override fun setBackButtonEnabled(enabled: Boolean) {
        launch {
            val presenter = presenterRef.get() ?: return@launch
            withContext(Dispatchers.Main, BackNavigationJob(enabled, presenter))
        }
    }

    override fun setForwardButtonEnabled(enabled: Boolean) {
        launch {
            val presenter = presenterRef.get() ?: return@launch
            withContext(Dispatchers.Main) {
                presenter.activity?.setForwardButtonEnabled(enabled)
            }
        }
    }

    override fun setHeader(header: String) {
        launch {
            val presenter = presenterRef.get() ?: return@launch
            withContext(Dispatchers.Main) {
                presenter.activity?.setHeader(header)
            }
        }
    }

    override fun showToast(messageId: Int) {
        launch {
            val presenter = presenterRef.get() ?: return@launch
            withContext(Dispatchers.Main) {
                presenter.activity?.showToast(messageId)
            }
        }
    }

    override fun storePicture(url: String) {
        launch {
            val presenter = presenterRef.get() ?: return@launch
            withContext(Dispatchers.Main) {
                presenter.activity?.storePicture(url)
            }
        }
    }

    /**
     * Only logs, and only while the presenter is still reachable; the log call itself runs on the
     * main thread.
     */
    override fun webViewLoadStarted(url: String) {
        launch {
            presenterRef.get() ?: return@launch
            withContext(Dispatchers.Main) {
                DraraTixLog.d("DraraTixBrowserPresenter", "webViewLoadStarted - $url")
            }
        }
    }
}
