/*
 * Delays web view teardown: after logging, it suspends for one second, then runs the
 * stop-and-destroy step.
 */
package app.presentation.actions

import com.draratix.android.sdk.activity.DraraTixWebTrafficViewController
import com.draratix.android.sdk.utility.DraraTixLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class DestroyWebViewCoroutine(private val controller: DraraTixWebTrafficViewController) {
    suspend fun run() {
        DraraTixLog.d(
            "DraraTixWebTrafficViewController",
            "Delaying destroying webview for 1s"
        )
        delay(1000L)

        // Android web view calls belong on the main thread, so the teardown switches to
        // Dispatchers.Main.
        withContext(Dispatchers.Main) {
            StopWebLoadingCoroutine(controller).run()
        }
    }
}
