/*
 * An ad unit subtype that adds no state of its own and can export a snapshot of the inherited
 * fields as a kotlinx JSON object.
 */
package `in`.mellavo.admon.model.adUnitModel

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AdUnitAo : AdUnit {
    /**
     * Empty construction is private, so outside code must supply all six values, which the public
     * constructor passes unchanged to AdUnit.
     */
    private constructor() : super()
    constructor(
        name: String,
        mediationAdType: Int,
        gamePlacement: Int,
        adUnitId: String,
        trackAdType: String,
        retryCount: Int
    ) : super(name, mediationAdType, gamePlacement, adUnitId, trackAdType, retryCount)

    /**
     * Builds a new object of primitive values on each call, so later changes to the unit do not
     * appear in a result already returned.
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
            // The JSON key is isLoaded, but the value comes from the inherited property loaded.
            put("isLoaded", loaded)
            put("revenue", revenue)
            put("cpmCeil", cpmCeil)
            put("cpmFloor", cpmFloor)
        }
    }
}
