package app.browser

import androidx.activity.OnBackPressedCallback
import com.draratix.android.sdk.overlay.DraraTixBrowserActivity

/**
 * Forwards back presses of [activity] to the shared interface of its presenter, unless the presenter is busy.
 */
class BackPressedCallback(private val activity: DraraTixBrowserActivity) : (OnBackPressedCallback) -> Unit {
    override fun invoke(callback: OnBackPressedCallback) {
        val presenter = activity.presenter
        // The busy flag blocks repeated back presses until a job such as BackNavigationJob clears
        // it.
        if (presenter != null && !presenter.busy) {
            presenter.busy = true
            presenter.sharedInterface.notifyBackPressed()
        }
    }
}
