/*
 * Forwards a view model's events and method calls to the script engine, each as a
 * ViewModelController function called with the model's identifier first, so the script routes it
 * to that model. The identifier is a var, so a holder such as SharedInterfaceImpl can retarget the
 * publisher later.
 */
package app.viewmodel

import app.events.EventPublisher
import app.jsengine.JsEngine
import org.json.JSONObject

/** The [EventPublisher] of one view model of the script's `ViewModelController`; destroy calls [removeMethod]. */
class ViewModelRemoveCommand(
    private val jsEngine: JsEngine,
    override var viewModelIdentifier: String,
    private val removeMethod: String,
) : EventPublisher {

    /**
     * Data reaches the script as text: null stays null, a String passes unchanged so ready JSON is
     * not quoted again, a Map becomes a JSON object, and anything else uses toString, so 3 becomes
     * "3".
     */
    private fun json(data: Any?): String? = when (data) {
        null -> null
        is String -> data
        is Map<*, *> -> JSONObject(data).toString()
        else -> data.toString()
    }

    override fun publish(event: String, data: Any?) {
        jsEngine.invoke("ViewModelController.publish", viewModelIdentifier, event, json(data))
    }

    override fun publishEvent(event: String, data: Any?): Any? =
        jsEngine.invoke("ViewModelController.publishEvent", viewModelIdentifier, event, json(data))

    override fun callMethod(method: String, data: Any?): Any? =
        jsEngine.invoke("ViewModelController.callMethod", viewModelIdentifier, method, json(data))

    override fun addNativeObject(nativeObject: Any) {
        jsEngine.invoke("ViewModelController.addNativeObject", viewModelIdentifier, nativeObject)
    }

    /**
     * A null answer from the script gives the empty string.
     */
    override fun getCurrentUrl(): String = callMethod("getCurrentUrl", null) as String? ?: ""

    /**
     * Unlike the other calls, the function called is the one passed in, with only the identifier.
     */
    override fun destroy() {
        jsEngine.invoke(removeMethod, viewModelIdentifier)
    }
}
