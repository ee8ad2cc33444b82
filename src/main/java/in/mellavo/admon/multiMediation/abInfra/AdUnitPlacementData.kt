/*
 * Pairs a default ad unit string with optional ad unit strings keyed by Double values, which
 * default to an empty map.
 */
package `in`.mellavo.admon.multiMediation.abInfra

data class AdUnitPlacementData(
    val defaultAdUnit: String,
    val ceilAdUnits: Map<Double, String> = mutableMapOf()
)
