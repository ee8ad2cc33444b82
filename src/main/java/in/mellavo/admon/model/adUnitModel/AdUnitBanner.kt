/*
 * A banner ad unit that adds scheduling flags, the last loaded ad size, a position and a flag with
 * Java-named accessors. Its JSON snapshot covers the inherited fields plus the scheduling flags
 * and size. It leaves out isFlutterBanner, cpmCeilPostImpression and position.
 */
package `in`.mellavo.admon.model.adUnitModel

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AdUnitBanner : AdUnit {
    private constructor() : super()
    constructor(
        name: String,
        mediationAdType: Int,
        gamePlacement: Int,
        adUnitId: String,
        trackAdType: String,
        retryCount: Int
    ) : super(name, mediationAdType, gamePlacement, adUnitId, trackAdType, retryCount)

    var loadScheduled = false
    var showScheduled = false
    var lastLoadedAdHeight: Double = 0.0
    var lastLoadedAdWidth: Double = 0.0
    /**
     * Without these annotations, Kotlin would give Java the accessors isFlutterBanner and
     * setFlutterBanner for this is-prefixed property. The annotations rename them to
     * getIsFlutterBanner and setIsFlutterBanner.
     */
    @get:JvmName("getIsFlutterBanner")
    @set:JvmName("setIsFlutterBanner")
    var isFlutterBanner = false
    /**
     * Held as text starting at "0.0", unlike the Double size fields above.
     */
    var cpmCeilPostImpression = "0.0"
    var position = "left"

    /**
     * Each call builds a new object, and the key isLoaded reads the inherited loaded property.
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
            put("isLoaded", loaded)
            put("loadScheduled", loadScheduled)
            put("showScheduled", showScheduled)
            put("revenue", revenue)
            put("cpmCeil", cpmCeil)
            put("cpmFloor", cpmFloor)
            put("lastLoadedAdHeight", lastLoadedAdHeight)
            put("lastLoadedAdWidth", lastLoadedAdWidth)
        }
    }
}
