/*
 * A serializable ad unit that adds one flag to AdUnit and can copy its current inherited state
 * into a JSON object.
 */
package `in`.mellavo.admon.model.adUnitModel

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Serializable
class AdUnitIt : AdUnit {
    /**
     * This no-argument constructor is private, so outside code must pass all six values through
     * the public constructor below.
     */
    private constructor() : super()

    constructor(
        name: String,
        mediationAdType: Int,
        gamePlacement: Int,
        adUnitId: String,
        trackAdType: String,
        mediationSource: Int
    ) : super(name, mediationAdType, gamePlacement, adUnitId, trackAdType, mediationSource)

    /**
     * This flag starts false, and getJSONObject does not write it.
     */
    var apsBidsSet = false
    /**
     * Each call builds a new JsonObject from the values held at that moment; mediationSource is
     * not among its keys.
     */
    fun getJSONObject(): JsonObject {
        return buildJsonObject {
            put("name", name)
            put("mediationAdType", mediationAdType)
            put("gamePlacement", gamePlacement)
            put("adUnitId", adUnitId)
            put("trackAdType", trackAdType)
            put("requestTimeStamp", requestTimeStamp)
            put("loadTimeStamp", loadTimeStamp)
            put("viewTimeStamp", viewTimeStamp)
            put("retryCount", retryCount)
            put("requestCount", requestCount)
            put("viewCount", viewCount)
            put("loadInProgress", loadInProgress)
            // The key is isLoaded, but its value comes from the loaded property.
            put("isLoaded", loaded)
            put("revenue", revenue)
            put("cpmCeil", cpmCeil)
            put("cpmFloor", cpmFloor)
        }
    }

}
