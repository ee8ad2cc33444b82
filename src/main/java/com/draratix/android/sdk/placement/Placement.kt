package com.draratix.android.sdk.placement

/** An ad placement of the distributor, as the ad service configured it. */
interface Placement {
    val name: String
    val type: PlacementType
    var placementListener: PlacementListener?

    fun isAdAvailable(): Boolean

    /** Asks the ad service for an ad; the listener hears onAdAvailable or onAdNotAvailable. */
    fun loadAd()

    /** Shows the loaded ad full screen; the listener hears start, reward and close. */
    fun showAd()
}
