package `in`.mellavo.admon.feature.video.rvLadder

/**
 * One step of the daily rewarded-video ladder; the active step is the next one to claim.
 */
data class LadderStep(
    val stepIndex: Int,
    val rewardType: Int,
    val rewardValue: Int,
    val isCompleted: Boolean,
    val isActive: Boolean
)
