/*
 * One session row: start and pause times, time spent on ads, and softLaunch.
 */
package ads.impressions

data class SessionLevelData(
    val appStartTime: Long,
    val appPauseTime: Long,
    val timeSpentOnAds: Long,
    val softLaunch: Long,
)
