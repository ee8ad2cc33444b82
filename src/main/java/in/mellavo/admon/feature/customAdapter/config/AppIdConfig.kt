/*
 * Reads a flat JSON object of network keys to string IDs into nullable, read-only properties, one
 * per known key, all filled during construction. Unknown keys are logged and skipped. Any parse
 * failure goes to the mediation config's exception logger instead of being thrown, so the caller
 * gets an instance with the IDs read before the failure and null for the rest.
 */
package `in`.mellavo.admon.feature.customAdapter.config

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

class AppIdConfig(jsonObject: JsonObject) {
    /**
     * Each ID stays null when its key is absent from the JSON or comes only after a value that
     * failed to parse.
     */
    var chartboostAppId: String? = null
        private set
    var bidMachineSourceId: String? = null
        private set
    var verveAppId: String? = null
        private set
    var unityAppId: String? = null
        private set
    var fyberAppId: String? = null
        private set
    var gamAppId: String? = null
        private set
    var vungleAppId: String? = null
        private set
    var ironSourceAppId: String? = null
        private set
    var inMobiAppId: String? = null
        private set

    init {
        try {
            for ((key , value) in jsonObject) {
                // jsonPrimitive throws for an object or array value, which ends the whole loop in
                // the catch below; a JSON null gives the text "null" rather than a Kotlin null.
                val entryValue = value.jsonPrimitive.content

                when (key) {
                    "inmobi" -> {
                        inMobiAppId = entryValue
                    }

                    "ironsource" -> {
                        ironSourceAppId = entryValue
                    }

                    "vungle" -> {
                        vungleAppId = entryValue
                    }

                    "gam" -> {
                        gamAppId = entryValue
                    }

                    "fyber" -> {
                        fyberAppId = entryValue
                    }

                    "unity" -> {
                        unityAppId = entryValue
                    }

                    "verve" -> {
                        verveAppId = entryValue
                    }

                    "bidmachine" -> {
                        bidMachineSourceId = entryValue
                    }

                    "chartboost" -> {
                        chartboostAppId = entryValue
                    }

                    else -> {
                        Logger.d("Debug:", "mediation log: max: customAdapter: app_id config: no matching network name found for: $key")
                    }
                }
                Logger.d("Debug:", "mediation log: max: customAdapter: app_id config: data read for: $key is $entryValue")
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(Exception("mediation log: max: customAdapter: app_id config: error in parsing the config: $e"))
        }
    }
}
