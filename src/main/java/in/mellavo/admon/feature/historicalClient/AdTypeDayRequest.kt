/*
 * Serializable mutable map from Int keys to AdInfo counters, updatable in place.
 */
package `in`.mellavo.admon.feature.historicalClient

import kotlinx.serialization.Serializable

@Serializable
data class AdTypeDayRequest(val dayDataMap: MutableMap<Int, AdInfo>)
