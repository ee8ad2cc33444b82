/*
 * Passes the cast controller and message to ShareSheetOpener on Dispatchers.Main. A null from
 * get() skips the call entirely, leaving message unused.
 */
package app.activity.jobs

import app.presentation.actions.ShareSheetOpener
import com.draratix.android.sdk.activity.DraraTixBaseViewController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MainControllerSendStringJob(private val controllerContainer: ControllerHolder, val message: String) {
    suspend operator fun invoke() {
        controllerContainer.controller.get()?.let {
            val ac = it as DraraTixBaseViewController
            withContext(Dispatchers.Main) {
                ShareSheetOpener(ac, message)
            }
        }
    }
}
