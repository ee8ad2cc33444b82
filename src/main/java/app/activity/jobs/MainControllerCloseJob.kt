/*
 * Runs ControllerCloseCall with the held controller on Dispatchers.Main and suspends the caller
 * until it returns. When get() gives null, the job ends without switching threads.
 */
package app.activity.jobs

import app.presentation.actions.ControllerCloseCall
import com.draratix.android.sdk.activity.DraraTixBaseViewController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MainControllerCloseJob(private val controllerContainer: ControllerHolder) {
    suspend operator fun invoke() {
        controllerContainer.controller.get()?.let {
            // The cast throws ClassCastException if the held controller is not a
            // DraraTixBaseViewController.
            val ac = it as DraraTixBaseViewController
            // withContext switches to the main dispatcher only after the cast succeeds, so a
            // failed cast surfaces on the caller's dispatcher.
            withContext(Dispatchers.Main) {
                ControllerCloseCall(ac)
            }
        }
    }
}
