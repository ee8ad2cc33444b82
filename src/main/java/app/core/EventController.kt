/*
 * Registers with the script engine as HYPREventController. It posts each tracking event body to
 * its URL on a background scope, and the script is not told the outcome. A failed post is reported
 * through ClientErrorController as a network error.
 */
package app.core

import app.jsengine.JsEngine
import app.network.ErrorResponse
import app.network.HttpClient
import app.network.StreamTextReader
import com.draratix.android.sdk.annotation.RetainMethodSignature
import imagecache.ErrorType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Sends the core script's tracking events (`HYPREventController.sendEvent`) to the ad service. */
class EventController(
    jsEngine: JsEngine,
    private val clientErrorController: ClientErrorController,
    private val networkController: HttpClient,
) {
    /**
     * With SupervisorJob, one failed send does not cancel the scope or the sends after it. The IO
     * dispatcher carries the network calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        jsEngine.addInterface("HYPREventController", this)
    }

    @RetainMethodSignature
    fun sendEvent(url: String, eventJson: String) {
        scope.launch {
            // The body is read as text, but a successful response's contents are not used.
            val response = networkController.request(url, "POST", eventJson) { StreamTextReader().read(it) }
            if (response is ErrorResponse) {
                clientErrorController.report(ErrorType.HYPRErrorTypeNetwork, "Event to $url failed: ${response.message}", 2)
            }
        }
    }
}
