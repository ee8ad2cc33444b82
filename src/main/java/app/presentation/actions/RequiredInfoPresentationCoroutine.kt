/*
 * Sends the finished required information to JavaScript by turning the map into JSON and
 * evaluating a completion call in the listener's engine.
 */
package app.presentation.actions

import org.json.JSONObject

internal class RequiredInfoPresentationCoroutine(
    private val controller: RequiredInfoController,
    private val requiredInfo: HashMap<*,*>
){
    suspend fun run(){
        val activityResultListener = controller.activityResultListener
        @Suppress("UNCHECKED_CAST")
        val requiredInfoJson =
            JSONObject(requiredInfo as HashMap<String, String>)
                .toString()

        // The JSON text becomes the literal argument, so a map of a to b evaluates
        // requiredInfoPresentationCompletedWithParams({"a":"b"});.
        activityResultListener.jsEngine.evaluate(
            "HYPRPresentationController" +
                    ".requiredInfoPresentationCompletedWithParams($requiredInfoJson);"
        )
    }
}
