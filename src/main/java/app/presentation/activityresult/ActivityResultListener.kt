package app.presentation.activityresult

import app.jsengine.JsEngine

/** Tells the core script that a presented screen of [viewModelIdentifier] ended, and runs its scripts. */
class ActivityResultListener(val jsEngine: JsEngine, private val viewModelIdentifier: String) {
    fun onResult(success: Boolean) {
        jsEngine.invoke("HYPRPresentationController.presentationDidFinish", viewModelIdentifier, success)
    }
}
