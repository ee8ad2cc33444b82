/*
 * Holds one platform's rewarded-video ad-unit name lists and fills them from a JSON object: an
 * absent key leaves its field as it was, and a present key overwrites it.
 */
package `in`.mellavo.admon.mediation.config.model.adConfig

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Rewarded-video ad-unit lists of one platform, by user type. Each key replaces its field only
 * when present.
 */
class VideoConfigUnit {
    var order: String? = null
    var buildNum = -1
    var bd: MutableList<String>? = null
    var bdDt: MutableList<String>? = null
    var d: MutableList<String>? = null
    var dDt: MutableList<String>? = null
    var ec: MutableList<String>? = null
    var ecDt: MutableList<String>? = null

    fun parseJson(config: JsonObject) {
        if (config.containsKey("order")) order = config["order"]?.jsonPrimitive?.contentOrNull
        // A JSON null or a non-integer buildNum resets the field to -1 rather than keeping the old
        // value.
        if (config.containsKey("buildNum")) buildNum = config["buildNum"]?.jsonPrimitive?.intOrNull ?: -1
        // A non-array value or a null element throws out of parseJson, and the fields set by the
        // earlier lines stay changed.
        config.stringList("bd")?.let { bd = it }
        config.stringList("bd_dt")?.let { bdDt = it }
        config.stringList("d")?.let { d = it }
        config.stringList("d_dt")?.let { dDt = it }
        config.stringList("ec")?.let { ec = it }
        config.stringList("ec_dt")?.let { ecDt = it }
    }
}
