/*
 * Serializable wrapper mapping integer keys to AdInfo counters, one per key.
 */
package `in`.mellavo.admon.features.historicClient

import kotlinx.serialization.Serializable

@Serializable
internal data class AdTypeDayRequest(
  val dayDataMap: Map<Int, AdInfo>
)
