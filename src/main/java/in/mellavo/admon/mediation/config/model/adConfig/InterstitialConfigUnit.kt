/*
 * Builds an interstitial configuration from one JSON object. parseJson reads an optional order
 * string and an optional build number. It then hands each of eight optional nested objects to a
 * fresh InterstitialSegment, which fills its own lists. Only keys present in the object are
 * touched, so a field whose key is missing keeps the value it had before the call.
 */
package `in`.mellavo.admon.mediation.config.model.adConfig

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class InterstitialConfigUnit {
    var bd: InterstitialSegment? = null
    var bdDt: InterstitialSegment? = null
    var d: InterstitialSegment? = null
    var dDt: InterstitialSegment? = null
    var pc: InterstitialSegment? = null
    var pcDt: InterstitialSegment? = null
    var ec: InterstitialSegment? = null
    var ecDt: InterstitialSegment? = null
    var order: String? = null
    /**
     * Stays -1 until a present buildNum parses as an integer; a present value that is null or not
     * an integer also resets it to -1.
     */
    var buildNum = -1

    fun parseJson(config: JsonObject) {
        if (config.containsKey("order")) {
            order = config["order"]?.jsonPrimitive?.contentOrNull
        }
        if (config.containsKey("buildNum")) {
            buildNum = config["buildNum"]?.jsonPrimitive?.intOrNull ?: -1
        }
        if (config.containsKey("bd")) {
            bd = InterstitialSegment()
            bd?.parseJson(config["bd"]?.jsonObject)
        }
        // JSON keys use an underscore suffix, so "bd_dt" fills bdDt; a value under such a key that
        // is not an object makes jsonObject throw.
        if (config.containsKey("bd_dt")) {
            bdDt = InterstitialSegment()
            bdDt?.parseJson(config["bd_dt"]?.jsonObject)
        }
        if (config.containsKey("d")) {
            d = InterstitialSegment()
            d?.parseJson(config["d"]?.jsonObject)
        }
        if (config.containsKey("d_dt")) {
            dDt = InterstitialSegment()
            dDt?.parseJson(config["d_dt"]?.jsonObject)
        }
        if (config.containsKey("pc")) {
            pc = InterstitialSegment()
            pc?.parseJson(config["pc"]?.jsonObject)
        }
        if (config.containsKey("pc_dt")) {
            pcDt = InterstitialSegment()
            pcDt?.parseJson(config["pc_dt"]?.jsonObject)
        }
        if (config.containsKey("ec")) {
            ec = InterstitialSegment()
            ec?.parseJson(config["ec"]?.jsonObject)
        }
        if (config.containsKey("ec_dt")) {
            ecDt = InterstitialSegment()
            ecDt?.parseJson(config["ec_dt"]?.jsonObject)
        }
    }
}
