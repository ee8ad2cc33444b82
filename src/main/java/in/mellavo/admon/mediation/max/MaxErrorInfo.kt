/*
 * Serializable carrier for a MAX load error: a message plus optional waterfall details.
 */
package `in`.mellavo.admon.mediation.max

import kotlinx.serialization.Serializable

@Serializable
data class MaxErrorInfo(
    val errorMessage: String,
    val waterfallName: String?,
    val waterfallTestName: String?,
    val waterfallLatency: String?,
    val waterfallNetworkInfo: String?
)
