package app.consent

import app.jsengine.JsEngine
import kotlinx.coroutines.CoroutineScope

/** Carries consent changes to the core script's `HYPRConsentController`. */
class ConsentController(val jsEngine: JsEngine, coroutineScope: CoroutineScope)
