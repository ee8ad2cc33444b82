package app.core

import app.jsengine.JsEngine
import com.draratix.android.sdk.utility.DraraTixLog
import imagecache.ErrorType

/** Reports the SDK's own errors to the ad service through the core script (`HYPRErrorController`). */
class ClientErrorController(private val jsEngine: JsEngine) {
    fun report(type: ErrorType, message: String, severity: Int) {
        DraraTixLog.e("ClientErrorController", "${type.name}: $message")
        jsEngine.invoke("HYPRErrorController.sendClientError", type.name, message, severity)
    }
}
