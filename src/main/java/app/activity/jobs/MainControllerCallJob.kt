/*
 * Looks up the held controller and, if one is present, runs ControllerVoidCall with it on
 * Dispatchers.Main. invoke suspends until that call returns, and a null from get() makes the job a
 * no-op.
 */
package app.activity.jobs

import app.presentation.actions.ControllerVoidCall
import com.draratix.android.sdk.activity.DraraTixBaseViewController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MainControllerCallJob(private val controllerContainer: ControllerHolder) {
    suspend operator fun invoke() {
        controllerContainer.controller.get()?.let {
            // The cast throws ClassCastException when the held object is not a
            // DraraTixBaseViewController, and it does so before any switch to the main dispatcher.
            val ac = it as DraraTixBaseViewController
            withContext(Dispatchers.Main) {
                ControllerVoidCall(ac)
            }
        }
    }
}
