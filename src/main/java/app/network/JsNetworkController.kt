package app.network

import app.jsengine.JsEngine
import com.draratix.android.sdk.annotation.RetainMethodSignature
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The core script's HTTP (`HYPRNetworkController.request`): the call runs off the main thread and
 * its answer goes to the script function named `callback(id, status, body)`; status 0 means failure.
 */
class JsNetworkController(
    private val networkController: HttpClient,
    private val jsEngine: JsEngine,
    private val scope: CoroutineScope,
) {
    init {
        jsEngine.addInterface("HYPRNetworkController", this)
    }

    @RetainMethodSignature
    fun request(id: String, url: String, method: String, body: String?, headersJson: String?, callback: String) {
        val headers = headersJson?.let { JSONObject(it) }
        val config = RequestConfig(additionalHeaders = headers?.keys()?.asSequence()?.associateWith { headers.getString(it) } ?: emptyMap())
        scope.launch {
            when (val response = networkController.request(url, method, body, config) { StreamTextReader().read(it) }) {
                is SuccessResponse<*> -> jsEngine.invoke(callback, id, response.statusCode, response.data)
                is ErrorResponse -> jsEngine.invoke(callback, id, response.code, response.message)
            }
        }
    }
}
