/*
 * Extends AdUnit with an apsBidsSet flag and builds a JSON snapshot of that flag plus the
 * inherited identity, timing, counter, load and pricing fields.
 */
package `in`.mellavo.admon.model.adUnitModel

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Serializable
class AdUnitRv : AdUnit {
    /**
     * Every instance starts with false, whichever constructor creates it.
     */
    var apsBidsSet: Boolean = false

    /**
     * Private, so outside code must use the full constructor.
     */
    private constructor() : super()

    /**
     * Passes all six values to AdUnit in the same order.
     */
    constructor(
        name: String, mediationAdType: Int, gamePlacement: Int,
        adUnitId: String, trackAdType: String, mediationSource: Int
    ) : super(
        name,
        mediationAdType,
        gamePlacement,
        adUnitId,
        trackAdType,
        mediationSource,
    )

    // Snapshot of this ad unit's state for tracking
    val JSONObject: JsonObject
        get() = buildJsonObject{
            // this@AdUnitRv is needed because this inside buildJsonObject is the builder, and the
            // getter rebuilds the object on each read.
            put("name", this@AdUnitRv.name)
            put("mediationAdType", this@AdUnitRv.mediationAdType)
            put("gamePlacement", this@AdUnitRv.gamePlacement)
            put("adUnitId", this@AdUnitRv.adUnitId)
            put("trackAdType", this@AdUnitRv.trackAdType)
            put("requestTimeStamp",this@AdUnitRv.requestTimeStamp)
            put("loadTimeStamp", this@AdUnitRv.loadTimeStamp)
            put("viewTimeStamp", this@AdUnitRv.viewTimeStamp)
            put("retryCount", this@AdUnitRv.retryCount)
            put("requestCount", this@AdUnitRv.requestCount)
            put("viewCount", this@AdUnitRv.viewCount)
            put("loadInProgress", this@AdUnitRv.loadInProgress)
            // The key is isLoaded although the property is loaded.
            put("isLoaded", this@AdUnitRv.loaded)
            put("revenue", this@AdUnitRv.revenue)
            put("cpmCeil", this@AdUnitRv.cpmCeil)
            put("cpmFloor", this@AdUnitRv.cpmFloor)
            put("apsBidsSet",this@AdUnitRv.apsBidsSet)

        }
}
