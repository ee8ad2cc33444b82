package app.presentation.powersave

import app.webview.WebViewHost
import com.draratix.android.sdk.powersavemode.DefaultPowerSaveModeListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Tells the ad page whether the device is in power-save mode (a `powerSaveModeChanged` DOM event). */
class PowerSaveModeSync(private val listener: DefaultPowerSaveModeListener, private val webview: WebViewHost) {
    suspend fun sync() = withContext(Dispatchers.Main) {
        webview.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('powerSaveModeChanged', {detail: ${listener.isPowerSaveMode}}));"
        )
    }
}
