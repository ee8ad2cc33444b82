/*
 * Pushes the current power-save state to the controller's web view host from a coroutine.
 */
package app.presentation.actions

import app.presentation.powersave.PowerSaveModeSync
import com.draratix.android.sdk.activity.DraraTixBaseViewController
import com.draratix.android.sdk.powersavemode.DefaultPowerSaveModeListener
import com.draratix.android.sdk.utility.DraraTixLog
import kotlinx.coroutines.launch

class PowerStateReporter(
    private val controller: DraraTixBaseViewController,
) {
    fun report() {
        DraraTixLog.d("DraraTixBaseViewController", "Reporting power state to webview")
        val webview = controller.webViewHost
        // The cast requires a DefaultPowerSaveModeListener, which also serves as the
        // CoroutineScope the sync runs in. Any other listener type throws ClassCastException.
        val listener = controller.powerSaveModeListener as DefaultPowerSaveModeListener
        listener.launch { PowerSaveModeSync(listener, webview).sync() }
    }
}
