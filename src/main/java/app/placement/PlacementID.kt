package app.placement

/** A placement's id at the ad service; 0 for a placement it does not know. */
class PlacementID(val value: Long = 0) {
    override fun toString(): String = value.toString()
}
