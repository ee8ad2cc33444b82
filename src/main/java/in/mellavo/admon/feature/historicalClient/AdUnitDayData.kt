/*
 * Serializable mutable map from String keys to AdInfo counters, updatable in place.
 */
package `in`.mellavo.admon.feature.historicalClient

import kotlinx.serialization.Serializable

@Serializable
data class AdUnitDayData(val dayDataMap: MutableMap<String, AdInfo>)
