/*
 * Passes the held controller and the url given at construction to ControllerLoadUrlCall on
 * Dispatchers.Main, or does nothing if get() returns null.
 */
package app.activity.jobs

import app.presentation.actions.ControllerLoadUrlCall
import com.draratix.android.sdk.activity.DraraTixBaseViewController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * url is stored exactly as given, and this class performs no checks on it.
 */
internal class MainControllerLoadUrlJob(private val controllerContainer: ControllerHolder, val url: String) {
    suspend operator fun invoke() {
        controllerContainer.controller.get()?.let {
            val ac = it as DraraTixBaseViewController
            withContext(Dispatchers.Main) {
                ControllerLoadUrlCall(ac, url)
            }
        }
    }
}
