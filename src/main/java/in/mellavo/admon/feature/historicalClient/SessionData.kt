/*
 * Serializable session record; pause and ad times default to zero and are mutable.
 */
package `in`.mellavo.admon.feature.historicalClient

import kotlinx.serialization.Serializable

@Serializable
data class SessionData(
    val appStartTime: Long,
    var appPauseTime: Long = 0,
    var timeSpentOnAds: Long = 0,
    val softLaunch: Boolean = false,
)
