package app.ad

import imagecache.getStringOrNull
import org.json.JSONObject

/** A full-screen ad as the core script hands it over: its view model and placement. */
class Ad(val viewModelIdentifier: String, json: JSONObject) {
    val placementId: String? = json.getStringOrNull("placementId")
    val orientation: String? = json.getStringOrNull("orientation")
}
