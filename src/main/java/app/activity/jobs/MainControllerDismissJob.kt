/*
 * Hands the held controller, cast to DraraTixBaseViewController, to PowerStateReporter on
 * Dispatchers.Main, and runs nothing if get() returns null.
 */
package app.activity.jobs

import app.presentation.actions.PowerStateReporter
import com.draratix.android.sdk.activity.DraraTixBaseViewController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MainControllerDismissJob(private val controllerContainer: ControllerHolder) {
    suspend operator fun invoke() {
        controllerContainer.controller.get()?.let {
            // A controller of any other type makes this cast throw ClassCastException out of
            // invoke.
            val ac = it as DraraTixBaseViewController
            withContext(Dispatchers.Main) {
                PowerStateReporter(ac)
            }
        }
    }
}
