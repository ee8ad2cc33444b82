/*
 * On Dispatchers.Main, calls PermissionRequester with name, the cast controller and position. That
 * argument order differs from this class's constructor order of holder, name, position. No call is
 * made when get() returns null.
 */
package app.activity.jobs

import app.presentation.actions.PermissionRequester
import com.draratix.android.sdk.activity.DraraTixBaseViewController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MainControllerPositionJob(private val controllerContainer: ControllerHolder, val name: String, val position: Int) {
    suspend operator fun invoke() {
        controllerContainer.controller.get()?.let {
            val ac = it as DraraTixBaseViewController
            withContext(Dispatchers.Main) {
                PermissionRequester(name, ac, position)
            }
        }
    }
}
