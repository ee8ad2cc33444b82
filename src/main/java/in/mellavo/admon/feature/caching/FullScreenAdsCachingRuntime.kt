/*
 * Groups the ad-type runtime and the placement runtime for one ad type, building both in init from
 * the same int.
 */
package `in`.mellavo.admon.feature.caching

class FullScreenAdsCachingRuntime(adType: Int) {
    val adType: Int
    var placementRuntime: FullScreenAdsCachingPlacementRuntime
        private set
    var adTypeRuntime: FullScreenAdsCachingAdTypeRuntime
        private set

    fun loadRuntime(adTypeRuntimeData: String, placementRuntimeData: String): Boolean {
        // The && short-circuits, so the placement data is parsed only after the ad-type data loads
        // successfully.
        return adTypeRuntime.loadRuntime(adTypeRuntimeData) && placementRuntime.loadRuntime(placementRuntimeData)
    }

    override fun toString(): String {
        return adTypeRuntime.toString() + ":" + placementRuntime
    }

    init {
        this.adType = adType
        this.adTypeRuntime = FullScreenAdsCachingAdTypeRuntime(adType)
        this.placementRuntime = FullScreenAdsCachingPlacementRuntime(adType)
    }
}
