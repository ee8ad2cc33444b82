/*
 * Serializable record pairing a fixed Long timestamp with a mutable crash count.
 */
package `in`.mellavo.admon.feature.historicalClient

import kotlinx.serialization.Serializable

@Serializable
data class CrashesData(val midNightTimeStamp: Long, var crashesCount: Int)
