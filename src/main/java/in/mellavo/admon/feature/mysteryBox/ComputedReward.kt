package `in`.mellavo.admon.feature.mysteryBox

/**
 * The mystery box reward computed for the current box: its type, the hint count (at least 1), how
 * many of them burst, the timed hint and the tier adjustment that was applied.
 */
data class ComputedReward(
    val rewardType: Int,
    val rewardCount: Int,
    val burstCount: Int,
    val timedHintType: Int,
    val timedHintDurationMinutes: Int,
    val tierAdjustment: Int
)
