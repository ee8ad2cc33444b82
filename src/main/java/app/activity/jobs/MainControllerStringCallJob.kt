/*
 * Calls ControllerStringCall with the held controller and message on Dispatchers.Main.
 * ControllerStringCallJob instead calls callString directly, on the caller's dispatcher and
 * without a cast.
 */
package app.activity.jobs

import app.presentation.actions.ControllerStringCall
import com.draratix.android.sdk.activity.DraraTixBaseViewController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MainControllerStringCallJob(private val controllerContainer: ControllerHolder, val message: String) {
    suspend operator fun invoke() {
        controllerContainer.controller.get()?.let {
            val ac = it as DraraTixBaseViewController
            withContext(Dispatchers.Main) {
                ControllerStringCall(ac, message)
            }
        }
    }
}
