package app.placement

import com.draratix.android.sdk.placement.Placement

/** The distributor's placements, as the core script reported them at initialization. */
interface PlacementController {
    val placements: Set<Placement>

    fun getPlacement(name: String): Placement?

    /** Takes the placements JSON of a successful initialization: [{"id":1,"name":"..","type":".."}]. */
    fun initializePlacements(placementsJson: String)
}
