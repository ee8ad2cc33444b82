/*
 * Serializable record of one ad impression, whose timestamp, click count and revenue multiplier
 * can change; the multiplier defaults to 1.0.
 */
package `in`.mellavo.admon.feature.historicalClient

import kotlinx.serialization.Serializable

@Serializable
data class ImpressionData(
    val adType: Long,
    val gamePlacement: Long,
    val mediationSource: Long,
    val revenue: Double,
    var timeStamp: Long,
    var clicks: Long,
    val adUnitName: String,
    var multiplier: Double = 1.0,
)
