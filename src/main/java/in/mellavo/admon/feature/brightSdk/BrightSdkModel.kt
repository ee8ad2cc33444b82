/*
 * Holds the tuning values for a feature, most of them as a payer and a non-payer pair, starting
 * from built-in defaults. loadRuntimes parses a colon-separated runtime string and writes each
 * slot straight into these public mutable fields, so callers read whatever the latest load left
 * behind. Parsing stops at the first bad slot and returns false. Fields set by earlier slots keep
 * their new values, so a failed load can leave a mix of new values and defaults. toString writes
 * the current values back out as one colon-joined line for inspection.
 */
package `in`.mellavo.admon.feature.brightSdk

import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class BrightSdkModel {

    var featureSwitch = false
    var payerMinDiff = 3
    var nonPayerMinDiff = 3
    var payerMinPuzzle = 15
    var nonPayerMinPuzzle = 20
    /**
     * The parser stores a list holding only "-1" when the geo slot is exactly "-1". Every other
     * parsed list has all "-1" entries removed and is lowercased.
     */
    var eligibleGeos = mutableListOf("-1")
    var payerWalletBalanceThreshold = 50L
    var nonPayerWalletBalanceThreshold = 30L
    var payerPuzzleGapForResurfacing = 30
    var nonPayerPuzzleGapForResurfacing = 20
    var payerPopupFreqDay = 4
    var nonPayerPopupFreqDay = 3
    var payerLifetimeCapForAutoTriggers = 10
    var nonPayerLifetimeCapForAutoTriggers = 10
    var payerMaxPopupPerDay = 2
    var nonPayerMaxPopupPerDay = 2
    var payerPuzzleGapController = 30
    var nonPayerPuzzleGapController = 20
    /**
     * After a successful load these grant and deduct lists hold only positive integers and are
     * never empty. The parser drops bad entries rather than failing on them.
     */
    var payerCoinGrantVal = mutableListOf(100 ,80, 5)
    var nonPayerCoinGrantVal = mutableListOf(100, 75, 45, 1)
    var payerCoinDeductVal = mutableListOf(100 ,80, 5)
    var nonPayerCoinDeductVal = mutableListOf(100, 75, 45, 1)
    var questSwitch = false
    var coinGrantValOnQuest = 100
    var ilrdActiveTime = 330
    var minEligibleSessionTimeDays = 2
    var payerSessionDauDays = 3
    /**
     * The session thresholds are Doubles, so slot 14 accepts fractional values such as 3.5.
     */
    var payerSessionTimeThreshold = 3.5
    var nonPayerSessionDauDays = 4
    var nonPayerSessionTimeThreshold = 3.5

    // Fields are colon-separated; paired values are given as payer_nonPayer.
    fun loadRuntimes(runtimeString: String): Boolean {
        // A rejected input returns false before any field is touched.
        if (!MediationUtil.isValidString(runtimeString)) return false
        try {
            // Slots 0 to 12 are required, so at least 13 colon-separated parts are needed. Slots
            // 13 and 14 are optional. Extra parts past slot 14 are ignored.
            val splitRuntimes = runtimeString.split(":")
            if (splitRuntimes.size < 13) return false

            // Each slot is applied only when MediationUtil.isValidString accepts it. Otherwise the
            // field keeps its current value, which is the default or the result of an earlier
            // load.
            if (MediationUtil.isValidString(splitRuntimes[0])) {
                // Any value other than "1", such as "0" or "true", turns the switch off.
                featureSwitch = splitRuntimes[0] == "1"
            }
            if (MediationUtil.isValidString(splitRuntimes[1])) {
                // A pair is written as payer_nonPayer. For example, "3_5" gives payerMinDiff 3 and
                // nonPayerMinDiff 5. Parts after the second are ignored. A non-numeric part throws
                // NumberFormatException, which the catch below turns into false.
                val split = splitRuntimes[1].split("_")
                // Returning here leaves the fields from slot 0 already updated.
                if (split.size < 2) return false
                payerMinDiff = split[0].toInt()
                nonPayerMinDiff = split[1].toInt()
            }
            if (MediationUtil.isValidString(splitRuntimes[2])) {
                val split = splitRuntimes[2].split("_")
                if (split.size < 2) return false
                payerMinPuzzle = split[0].toInt()
                nonPayerMinPuzzle = split[1].toInt()
            }
            if (MediationUtil.isValidString(splitRuntimes[3])) {
                // For example, "IN_us_-1" becomes ["in", "us"]. "-1_-1" filters down to an empty
                // list rather than the ["-1"] list.
                eligibleGeos =
                    if (splitRuntimes[3] != "-1")
                        splitRuntimes[3]
                            .split("_")
                            .filter { it != "-1" }
                            .map { it.lowercase() }
                            .toMutableList()
                    else mutableListOf("-1")
            }
            if (MediationUtil.isValidString(splitRuntimes[4])) {
                val split = splitRuntimes[4].split("_")
                if (split.size < 2) return false
                // The wallet thresholds are parsed as Long, so they accept values beyond the Int
                // range.
                payerWalletBalanceThreshold = split[0].toLong()
                nonPayerWalletBalanceThreshold = split[1].toLong()
            }
            if (MediationUtil.isValidString(splitRuntimes[5])) {
                val split = splitRuntimes[5].split("_")
                if (split.size < 2) return false
                payerPuzzleGapForResurfacing = split[0].toInt()
                nonPayerPuzzleGapForResurfacing = split[1].toInt()
            }
            if (MediationUtil.isValidString(splitRuntimes[6])) {
                val split = splitRuntimes[6].split("_")
                if (split.size < 2) return false
                payerPopupFreqDay = split[0].toInt()
                nonPayerPopupFreqDay = split[1].toInt()
            }
            if (MediationUtil.isValidString(splitRuntimes[7])) {
                val split = splitRuntimes[7].split("_")
                if (split.size < 2) return false
                payerLifetimeCapForAutoTriggers = split[0].toInt()
                nonPayerLifetimeCapForAutoTriggers = split[1].toInt()
            }
            if (MediationUtil.isValidString(splitRuntimes[8])) {
                val split = splitRuntimes[8].split("_")
                if (split.size < 2) return false
                // Slot 8 nests two levels: each side is maxPerDay@gap. For example, "2@30_3@20"
                // gives a payer max of 2 with gap 30, and a non-payer max of 3 with gap 20. A side
                // without "@" fails the whole load.
                val payerPopup = split[0].split("@")
                val nonpayerPopup = split[1].split("@")
                if (payerPopup.size < 2 || nonpayerPopup.size < 2) return false
                payerMaxPopupPerDay = payerPopup[0].toInt()
                payerPuzzleGapController = payerPopup[1].toInt()
                nonPayerMaxPopupPerDay = nonpayerPopup[0].toInt()
                nonPayerPuzzleGapController = nonpayerPopup[1].toInt()
            }
            if (MediationUtil.isValidString(splitRuntimes[9])) {
                val split = splitRuntimes[9].split("_")
                if (split.size < 2) return false
                // Entries are separated by "@". Non-numeric and non-positive entries are dropped
                // silently, so "100@abc@-5@80" gives [100, 80]. Elsewhere a bad number throws
                // instead.
                payerCoinGrantVal =
                    split[0].split("@").mapNotNull { it.toIntOrNull() }.filter { it > 0 }
                        .toMutableList()
                nonPayerCoinGrantVal =
                    split[1].split("@").mapNotNull { it.toIntOrNull() }.filter { it > 0 }
                        .toMutableList()
                // Both lists are assigned before this check. A false return can therefore leave an
                // empty list in one or both fields.
                if (payerCoinGrantVal.isEmpty() || nonPayerCoinGrantVal.isEmpty()) return false
            }
            if (MediationUtil.isValidString(splitRuntimes[10])) {
                val split = splitRuntimes[10].split("_")
                if (split.size < 2) return false
                // Parsed the same way as the grant lists in slot 9. The same empty-list check
                // applies after both fields are assigned.
                payerCoinDeductVal =
                    split[0].split("@").mapNotNull { it.toIntOrNull() }.filter { it > 0 }
                        .toMutableList()
                nonPayerCoinDeductVal =
                    split[1].split("@").mapNotNull { it.toIntOrNull() }.filter { it > 0 }
                        .toMutableList()
                if (payerCoinDeductVal.isEmpty() || nonPayerCoinDeductVal.isEmpty()) return false
            }
            if (MediationUtil.isValidString(splitRuntimes[11])) {
                // Slot 11 is flag@amount. A single part with no "@" turns the switch off and sets
                // the amount to 0. Two parts set the switch from "1" and require a positive
                // amount, even when the flag is "0". Three or more parts fail the load.
                val d = splitRuntimes[11].split("@")
                when (d.size) {
                    1 -> {
                        questSwitch = false
                        coinGrantValOnQuest = 0
                    }
                    2 -> {
                        questSwitch = d[0] == "1"
                        coinGrantValOnQuest = d[1].toInt()
                        if (coinGrantValOnQuest <= 0) return false
                    }
                    else -> return false
                }
            }
            if (MediationUtil.isValidString(splitRuntimes[12])) {
                // A negative value is stored first and then rejected. The field keeps the negative
                // value after the false return.
                ilrdActiveTime = splitRuntimes[12].toInt()
                if (ilrdActiveTime < 0) return false
            }
            // The size check keeps inputs that have only the 13 required slots valid.
            if (splitRuntimes.size > 13 && MediationUtil.isValidString(splitRuntimes[13])) {
                minEligibleSessionTimeDays = splitRuntimes[13].toInt()
                if (minEligibleSessionTimeDays < 0) return false
            }
            if (splitRuntimes.size > 14 && MediationUtil.isValidString(splitRuntimes[14])) {
                val split = splitRuntimes[14].split("_")
                if (split.size >= 2) {
                    val payerPopup = split[0].split("@")
                    val nonpayerPopup = split[1].split("@")
                    if (payerPopup.size >= 2 && nonpayerPopup.size >= 2) {
                        payerSessionDauDays = payerPopup[0].toInt()
                        payerSessionTimeThreshold = payerPopup[1].toDouble()
                        nonPayerSessionDauDays = nonpayerPopup[0].toInt()
                        nonPayerSessionTimeThreshold = nonpayerPopup[1].toDouble()
                        // All four fields are assigned before this range check, so a negative
                        // value remains stored after the false return.
                        if (payerSessionDauDays < 0 || payerSessionTimeThreshold < 0.0 || nonPayerSessionDauDays < 0 || nonPayerSessionTimeThreshold < 0)  return false
                    }
                }
            }

            // Logging is reached only after every slot has parsed without an early return or an
            // exception.
            Logger.d("Feature:", "bright sdk: runtime: featureSwitch: $featureSwitch")
            Logger.d("Feature:", "bright sdk: runtime: payerMinDiff: $payerMinDiff")
            Logger.d("Feature:", "bright sdk: runtime: nonPayerMinDiff: $nonPayerMinDiff")
            Logger.d("Feature:", "bright sdk: runtime: payerMinPuzzle: $payerMinPuzzle")
            Logger.d("Feature:", "bright sdk: runtime: nonPayerMinPuzzle: $nonPayerMinPuzzle")
            Logger.d("Feature:", "bright sdk: runtime: eligibleGeos: $eligibleGeos")
            Logger.d("Feature:", "bright sdk: runtime: payerWalletBalanceThreshold: $payerWalletBalanceThreshold")
            Logger.d(
                "Feature:",
                "bright sdk: runtime: nonPayerWalletBalanceThreshold: $nonPayerWalletBalanceThreshold"
            )
            Logger.d(
                "Feature:",
                "bright sdk: runtime: payerPuzzleGapForResurfacing: $payerPuzzleGapForResurfacing"
            )
            Logger.d(
                "Feature:",
                "bright sdk: runtime: nonPayerPuzzleGapForResurfacing: $nonPayerPuzzleGapForResurfacing"
            )
            Logger.d("Feature:", "bright sdk: runtime: payerPopupFreqDay: $payerPopupFreqDay")
            Logger.d(
                "Feature:",
                "bright sdk: runtime: nonPayerPopupFreqDay: $nonPayerPopupFreqDay"
            )
            Logger.d("Feature:", "bright sdk: runtime: payerLifetimeCapForAutoTriggers: $payerLifetimeCapForAutoTriggers")
            Logger.d(
                "Feature:",
                "bright sdk: runtime: nonPayerLifetimeCapForAutoTriggers: $nonPayerLifetimeCapForAutoTriggers"
            )
            Logger.d("Feature:", "bright sdk: runtime: payerMaxPopupPerDay: $payerMaxPopupPerDay")
            Logger.d("Feature:", "bright sdk: runtime: nonPayerMaxPopupPerDay: $nonPayerMaxPopupPerDay")
            Logger.d(
                "Feature:",
                "bright sdk: runtime: payerPuzzleGapController: $payerPuzzleGapController"
            )
            Logger.d(
                "Feature:",
                "bright sdk: runtime: nonPayerPuzzleGapController: $nonPayerPuzzleGapController"
            )
            Logger.d("Feature:", "bright sdk: runtime: payerCoinGrantVal: $payerCoinGrantVal")
            Logger.d(
                "Feature:",
                "bright sdk: runtime: nonPayerCoinGrantVal: $nonPayerCoinGrantVal"
            )
            Logger.d("Feature:", "bright sdk: runtime: payerCoinDeductVal: $payerCoinDeductVal")
            Logger.d(
                "Feature:",
                "bright sdk: runtime: nonPayerCoinDeductVal: $nonPayerCoinDeductVal"
            )
            Logger.d("Feature:", "bright sdk: runtime: questSwitch: $questSwitch")
            Logger.d(
                "Feature:",
                "bright sdk: runtime: coinGrantValOnQuest: $coinGrantValOnQuest"
            )
            Logger.d("Feature:", "bright sdk: runtime: ilrdActiveTime: $ilrdActiveTime")
            Logger.d(
                "Feature:",
                "bright sdk: runtime: minEligibleSessionTimeDays: $minEligibleSessionTimeDays"
            )
            Logger.d(
                "Feature:",
                "bright sdk: runtime: payerSessionDauDays: $payerSessionDauDays"
            )
            Logger.d(
                "Feature:",
                "bright sdk: runtime: payerSessionTimeThreshold: $payerSessionTimeThreshold"
            )
            Logger.d(
                "Feature:",
                "bright sdk: runtime: nonPayerSessionDauDays: $nonPayerSessionDauDays"
            )
            Logger.d(
                "Feature:",
                "bright sdk: runtime: nonPayerSessionTimeThreshold: $nonPayerSessionTimeThreshold"
            )
        } catch (e: Exception) {
            Logger.e("Feature:", "bright sdk: runtime parsing exception", e)
            return false
        }

        // True means every present slot parsed. Slots that were absent or rejected by
        // isValidString still hold their earlier values.
        return true
    }


    /**
     * The output does not use the input format. Pairs become separate colon fields, lists print in
     * bracket form, and switches print as true or false. Passing this string to loadRuntimes would
     * fail at slot 1, because that field has no "_".
     */
    override fun toString(): String{
        return "$featureSwitch:$payerMinDiff:$nonPayerMinDiff:$payerMinPuzzle:$nonPayerMinPuzzle:$eligibleGeos:$payerWalletBalanceThreshold:$nonPayerWalletBalanceThreshold:$payerPuzzleGapForResurfacing:$nonPayerPuzzleGapForResurfacing:$payerPopupFreqDay:$nonPayerPopupFreqDay:$payerLifetimeCapForAutoTriggers:$nonPayerLifetimeCapForAutoTriggers:$payerMaxPopupPerDay:$nonPayerMaxPopupPerDay:$payerPuzzleGapController:$nonPayerPuzzleGapController:$payerCoinGrantVal:$nonPayerCoinGrantVal:$payerCoinDeductVal:$nonPayerCoinDeductVal:$questSwitch:$coinGrantValOnQuest:$ilrdActiveTime:$minEligibleSessionTimeDays:$payerSessionDauDays:$payerSessionTimeThreshold:$nonPayerSessionDauDays:$nonPayerSessionTimeThreshold"
    }

}
