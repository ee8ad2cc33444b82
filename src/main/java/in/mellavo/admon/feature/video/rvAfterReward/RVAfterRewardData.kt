package `in`.mellavo.admon.feature.video.rvAfterReward

/**
 * Saved state of the RV after reward popup: puzzles left before it may show again, and the grants
 * made from it today.
 */
class RVAfterRewardData {
    var popupShownPuzzleGap: Int = 0
    var numW2eDoneFromPopupForDay: Int = 0
}
