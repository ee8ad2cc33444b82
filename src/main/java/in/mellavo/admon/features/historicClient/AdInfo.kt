/*
 * Serializable record holding one mutable request counter, starting at zero.
 */
package `in`.mellavo.admon.features.historicClient

import kotlinx.serialization.Serializable

@Serializable
internal data class AdInfo(
  var requestCount: Int = 0
)
