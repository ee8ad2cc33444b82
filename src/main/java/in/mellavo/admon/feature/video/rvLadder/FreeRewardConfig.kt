package `in`.mellavo.admon.feature.video.rvLadder

/**
 * The free reward offered beside the ladder: coins after a timer, growing by the incremental timer.
 */
data class FreeRewardConfig(
    val enabled: Boolean,
    val coins: Int,
    val timerMinutes: Int,
    val incrementalTimerMinutes: Int
)
