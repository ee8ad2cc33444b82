/*
 * Serializable wrapper mapping string keys to AdInfo counters, one per key.
 */
package `in`.mellavo.admon.features.historicClient

import kotlinx.serialization.Serializable

@Serializable
internal data class AdUnitDayData(
  val dayDataMap: Map<String, AdInfo>
)
