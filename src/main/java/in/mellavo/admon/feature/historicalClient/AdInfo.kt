/*
 * Serializable record whose request counter starts at zero and can be changed in place.
 */
package `in`.mellavo.admon.feature.historicalClient

import kotlinx.serialization.Serializable

@Serializable
data class AdInfo(var requestCount: Int = 0)
