package app.presentation.ui

import imagecache.getStringOrNull
import org.json.JSONObject

/** The texts that the core script gives a presented screen. */
class UiComponents(json: JSONObject) {
    val title: String? = json.getStringOrNull("title")
    val message: String? = json.getStringOrNull("message")
    val buttonText: String? = json.getStringOrNull("buttonText")
}
