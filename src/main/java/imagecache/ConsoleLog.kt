/*
 * On construction it registers itself with the JS engine as the console object. Script calls to
 * log, warn and error then go to the SDK's debug, warning and error logs under one tag.
 */
package imagecache

import app.jsengine.JsEngine
import com.draratix.android.sdk.annotation.RetainMethodSignature
import com.draratix.android.sdk.utility.DraraTixLog

/** The core script's `console`, written to the SDK's log. */
class ConsoleLog(jsEngine: JsEngine) {
    init {
        jsEngine.addInterface("console", this)
    }

    @RetainMethodSignature
    fun log(message: String) = DraraTixLog.d("DraraTixJS", message)

    @RetainMethodSignature
    fun warn(message: String) = DraraTixLog.w("DraraTixJS", message)

    @RetainMethodSignature
    fun error(message: String) = DraraTixLog.e("DraraTixJS", message)
}
