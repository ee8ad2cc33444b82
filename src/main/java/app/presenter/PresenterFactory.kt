package app.presenter

import app.jsengine.JsEngine
import kotlinx.coroutines.CoroutineScope

/** Makes the native presenters of the core script's view models. */
interface PresenterFactory {
    val jsEngine: JsEngine
    val scope: CoroutineScope
}
