package `in`.mellavo.admon.mediation.config.model.adConfig

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * Banner ad-unit lists of one platform, by user type (the "_dt" lists are for DT builds, "tb" for
 * double banners). Each key replaces its field only when present.
 */
class BannerConfigUnit {
    var order: String? = null
    var buildNum = -1
    var bd: MutableList<String>? = null
    var bdDt: MutableList<String>? = null
    var d: MutableList<String>? = null
    var dDt: MutableList<String>? = null
    var pc: MutableList<String>? = null
    var pcDt: MutableList<String>? = null
    var ec: MutableList<String>? = null
    var ecDt: MutableList<String>? = null
    var tb: MutableList<String>? = null

    fun parseJson(config: JsonObject) {
        if (config.containsKey("order")) order = config["order"]?.jsonPrimitive?.contentOrNull
        if (config.containsKey("buildNum")) buildNum = config["buildNum"]?.jsonPrimitive?.intOrNull ?: -1
        config.stringList("bd")?.let { bd = it }
        config.stringList("bd_dt")?.let { bdDt = it }
        config.stringList("d")?.let { d = it }
        config.stringList("d_dt")?.let { dDt = it }
        config.stringList("pc")?.let { pc = it }
        config.stringList("pc_dt")?.let { pcDt = it }
        config.stringList("ec")?.let { ec = it }
        config.stringList("ec_dt")?.let { ecDt = it }
        config.stringList("tb")?.let { tb = it }
    }
}

/** The string array under key, or null when the key is absent; a null element throws. */
internal fun JsonObject.stringList(key: String): MutableList<String>? =
    this[key]?.jsonArray?.map {
        it.jsonPrimitive.contentOrNull ?: throw IllegalArgumentException("Null value found for type: String")
    }?.toMutableList()
