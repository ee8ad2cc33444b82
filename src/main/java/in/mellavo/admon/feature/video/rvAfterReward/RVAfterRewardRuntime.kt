/*
 * Holds the tuning values of the rewarded-video-after-reward popup and fills them from one
 * colon-separated config string. loadRuntime parses every field into locals before it sets any
 * property, so a load updates either all eighteen values or none, and its return value says which.
 * toString writes the current values back out in the same field order for logging.
 */
package `in`.mellavo.admon.feature.video.rvAfterReward

import `in`.mellavo.admon.util.Logger

/**
 * The RV after reward matrix: eighteen colon-separated fields, lists joined with "_":
 * multipliers:needleSpeed:crossDelay:onlyButtonClose:coinGrantAnim:buttonPulsation:
 * crossDelayMinDiff:crossDelayPayerFlag:meterMinDiff:meterPayerFlag:engagementDays:
 * w2ePerDauLimit:dailyPopupGrantLimit:popupGapPuzzle:meterUiSwitch:
 * watchButtonMinDiff:watchButtonPayerFlag:watchButtonUiSwitch
 * Payer flags are [payer, non payer]. A failed load keeps every default.
 */
class RVAfterRewardRuntime {
    var bonusRewardMultipliers: List<Double> = listOf()
    var bonusNeedleSpeed: Double = 0.0
    var crossDelay: Int = 0
    var onlyButtonClose: Int = 0
    var coinGrantAnimation: Int = 0
    var w2eButtonPulsation: Int = 0
    var minDiffCrossDelay: Int = 0
    var delayEnablePayerFlag: List<Int> = listOf()
    var mpEligibleDiff: Int = 0
    var mpPayerFlag: List<Int> = listOf()
    var engagementDays: Long = 7
    var w2eEligibility: Double = 0.0
    var dailyPopupGrantLimit: Int = 0
    var popupGapPuzzle: Int = 0
    var uiMeterSwitch: Int = 0
    var wabEligibleDiff: Int = 0
    var wabPayerFlag: List<Int> = listOf()
    var uiWatchButtonSwitch: Int = 0

    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d("Feature:", "RVAfterReward: loadRuntime: runtimeData - $runtimeData")
        try {
            val f = runtimeData.split(":")
            // An empty string splits into one field, so it and any other string with fewer than
            // eighteen fields return false here without an error log; fields past the eighteenth
            // are ignored.
            if (f.size < 18) return false
            // Splits a payer-flag list, so "1_0" becomes [1, 0]; an empty or non-numeric part
            // throws and lands in the catch.
            fun ints(s: String) = s.split("_").map { it.toInt() }
            val multipliers = f[0].split("_").map { it.toDouble() }
            val needleSpeed = f[1].toDouble()
            // Maps the index of each plain Int field to its value, so with f[2] = "30" crossDelay
            // later gets 30; indices 7, 9, 10, 11 and 16 are left out because they hold lists, a
            // Long or a Double.
            val values = listOf(2, 3, 4, 5, 6, 8, 12, 13, 14, 15, 17).associateWith { f[it].toInt() }
            val engagement = f[10].toLong()
            val eligibility = f[11].toDouble()
            val crossPayer = ints(f[7])
            val meterPayer = ints(f[9])
            val watchPayer = ints(f[16])
            // Nothing from here on can throw, which is why the properties keep their previous
            // values when any parse above fails.
            bonusRewardMultipliers = multipliers
            bonusNeedleSpeed = needleSpeed
            crossDelay = values.getValue(2)
            onlyButtonClose = values.getValue(3)
            coinGrantAnimation = values.getValue(4)
            w2eButtonPulsation = values.getValue(5)
            minDiffCrossDelay = values.getValue(6)
            delayEnablePayerFlag = crossPayer
            mpEligibleDiff = values.getValue(8)
            mpPayerFlag = meterPayer
            engagementDays = engagement
            w2eEligibility = eligibility
            dailyPopupGrantLimit = values.getValue(12)
            popupGapPuzzle = values.getValue(13)
            uiMeterSwitch = values.getValue(14)
            wabEligibleDiff = values.getValue(15)
            wabPayerFlag = watchPayer
            uiWatchButtonSwitch = values.getValue(17)
        } catch (e: Exception) {
            Logger.e("Feature:", "RVAfterReward: Error in loading runtimes", e)
            return false
        }
        return true
    }

    /**
     * Lists print in bracketed form such as [1, 0], not joined with "_".
     */
    override fun toString(): String {
        return "$bonusRewardMultipliers:$bonusNeedleSpeed:$crossDelay:$onlyButtonClose:$coinGrantAnimation:" +
            "$w2eButtonPulsation:$minDiffCrossDelay:$delayEnablePayerFlag:$mpEligibleDiff:$mpPayerFlag:" +
            "$engagementDays:$w2eEligibility:$dailyPopupGrantLimit:$popupGapPuzzle:$uiMeterSwitch:" +
            "$wabEligibleDiff:$wabPayerFlag:$uiWatchButtonSwitch"
    }
}
