/*
 * Runs ControllerRefreshCall with the held controller on Dispatchers.Main. invoke suspends until
 * it returns and does nothing if get() yields null.
 */
package app.activity.jobs

import app.presentation.actions.ControllerRefreshCall
import com.draratix.android.sdk.activity.DraraTixBaseViewController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MainControllerRefreshJob(private val controllerContainer: ControllerHolder) {
    suspend operator fun invoke() {
        controllerContainer.controller.get()?.let {
            // The cast throws ClassCastException for any held controller that is not a
            // DraraTixBaseViewController.
            val ac = it as DraraTixBaseViewController
            withContext(Dispatchers.Main) {
                ControllerRefreshCall(ac)
            }
        }
    }
}
