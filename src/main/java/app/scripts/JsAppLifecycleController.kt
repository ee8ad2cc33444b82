/*
 * Forwards app background and foreground events from Kotlin into the JavaScript engine by
 * evaluating a call on a global AppLifecycleController object.
 */
package app.scripts

import app.jsengine.JsEngine
import com.draratix.android.sdk.annotation.RetainMethodSignature
import com.draratix.android.sdk.utility.DraraTixLog

class JsAppLifecycleController(
    private val jsEngine: JsEngine,
) : AppLifecycleObserver {
    @RetainMethodSignature
    override fun onAppBackgrounded() {
        DraraTixLog.d("AppLifecycleController", "Notifying JS of Background Event")
        // The typeof guard turns the call into a no-op when the script has not defined that
        // global, instead of raising a JS ReferenceError.
        jsEngine.evaluate("if (typeof globalThis.AppLifecycleController !== 'undefined') { globalThis.AppLifecycleController.onAppBackgrounded(); }")
    }

    @RetainMethodSignature
    override fun onAppForegrounded() {
        DraraTixLog.d("AppLifecycleController", "Notifying JS of Foreground Event")
        jsEngine.evaluate("if (typeof globalThis.AppLifecycleController !== 'undefined') { globalThis.AppLifecycleController.onAppForegrounded(); }")
    }
}
