package `in`.mellavo.admon.multiMediation.placementController.audioController

import `in`.mellavo.admon.multiMediation.abInfra.AbInfra

/**
 * Ad unit ids of the cached audio units (names like "ODRA0", "AMSK0"), read from the same A/B
 * ad-unit map as the other multi-mediation units.
 */
object AudioInfra {
    suspend fun loadJsonAdUnits() = AbInfra.instance.loadAdUnitData()

    /** "" when the map has no id for the name. */
    fun getAdUnitIdForAdUnitName(adUnitName: String): String = AbInfra.instance.getDefaultAdUnitIdForAdUnit(adUnitName)
}
