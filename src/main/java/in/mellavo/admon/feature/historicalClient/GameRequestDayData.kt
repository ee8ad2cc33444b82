/*
 * Wraps a mutable map from integer keys to AdInfo values, serializable with kotlinx.serialization.
 */
package `in`.mellavo.admon.feature.historicalClient

import kotlinx.serialization.Serializable

@Serializable
data class GameRequestDayData(
    val dayDataMap: MutableMap<Int, AdInfo>,
)
