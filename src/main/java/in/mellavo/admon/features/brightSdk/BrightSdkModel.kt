/*
 * Holds a set of tuning values, most in a payer and a non-payer variant, and overwrites them from
 * one colon-separated runtime string. Every field starts at the default declared here and keeps it
 * until loadRuntimes assigns a new value. loadRuntimes parses the slots in a fixed order and
 * assigns each one as soon as it parses. It then logs all values and returns true. A false return
 * can still leave earlier slots applied, because nothing is rolled back when a later slot is
 * malformed or throws.
 */
package `in`.mellavo.admon.features.brightSdk

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import java.util.Locale

class BrightSdkModel {
    var featureSwitch = false
    var payerMinDiff = 3
    var nonPayerMinDiff = 3
    var payerMinPuzzle = 15
    var nonPayerMinPuzzle = 20
    /**
     * The single entry "-1" marks the geo setting used when slot 3 is exactly "-1"; a real geo
     * list never keeps a "-1" entry.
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
     * The grant and deduct lists have no fixed length; slots 9 and 10 replace them with however
     * many numeric entries they hold, possibly none.
     */
    var payerCoinGrantVal = mutableListOf(100, 80, 5)
    var nonPayerCoinGrantVal = mutableListOf(100, 75, 45, 1)
    var payerCoinDeductVal = mutableListOf(100, 80, 5)
    var nonPayerCoinDeductVal = mutableListOf(100, 75, 45, 1)
    var questSwitch = false
    var coinGrantValOnQuest = 100
    var ilrdActiveTime = 330

    /******************
        Runtime fields, separated by ':':
        0: feature switch,
        1: min diff, payer_nonPayer,
        2: min puzzle, payer_nonPayer,
        3: eligible geos, separated by '_',
        4: wallet balance threshold, payer_nonPayer,
        5: puzzle gap for resurfacing, payer_nonPayer,
        6: popup frequency per day, payer_nonPayer,
        7: lifetime cap for auto triggers, payer_nonPayer,
        8: max popups per day @ puzzle gap, payer_nonPayer,
        9: coin grant values separated by '@', payer_nonPayer,
        10: coin deduct values separated by '@', payer_nonPayer,
        11: quest switch @ coins granted on quest,
        12: ilrd active time,
     */
    fun loadRuntimes(runtimeString: String): Boolean {
        // Returns true only when all thirteen slots are handled without a size check failing or a
        // parse throwing. A slot that does not pass MediationUtil.isStringValid is skipped, and
        // its fields keep their current values.
        if (!MediationUtil.isStringValid(runtimeString)) {
            return false
        }
        // Number parsing with toInt and toLong throws on non-numeric text; the catch below turns
        // that into a false return after logging.
        try {
            val params = runtimeString.split(":")
            // This check is the only one that runs before any field is touched, so a string with
            // fewer than 13 slots changes nothing. Slots past index 12 are ignored.
            if (params.size < 13) {
                return false
            }
            if (MediationUtil.isStringValid(params[0])) {
                // Only the exact text "1" turns the switch on; "0", "true" or any other text turns
                // it off.
                featureSwitch = (params[0] == "1")
            }
            if (MediationUtil.isStringValid(params[1])) {
                val popUpFrequencyMap =
                    params[1].split("_")
                // Every paired slot needs at least two '_' parts. A third part is ignored, and too
                // few parts returns false with the earlier slots already applied.
                if (popUpFrequencyMap.size < 2) {
                    return false
                }
                this.payerMinDiff = popUpFrequencyMap[0].toInt()
                this.nonPayerMinDiff = popUpFrequencyMap[1].toInt()
            }
            if (MediationUtil.isStringValid(params[2])) {
                val puzzleFrequencyMap =
                    params[2].split("_")
                if (puzzleFrequencyMap.size < 2) {
                    return false
                }
                this.payerMinPuzzle = puzzleFrequencyMap[0].toInt()
                this.nonPayerMinPuzzle = puzzleFrequencyMap[1].toInt()
            }
            if (MediationUtil.isStringValid(params[3])) {
                this.eligibleGeos =
                    if (params[3] != "-1") {
                        params[3]
                            .split("_").filter { it != "-1" }.map { it.lowercase(Locale.ROOT) }.toMutableList()
                    } else {
                        mutableListOf("-1")
                    }
            }
            if (MediationUtil.isStringValid(params[4])) {
                val walletCapDiffMap =
                    params[4].split("_")
                if (walletCapDiffMap.size < 2) {
                    return false
                }
                // Wallet thresholds are parsed as Long to match the field types; other pairs use
                // Int.
                this.payerWalletBalanceThreshold = walletCapDiffMap[0].toLong()
                this.nonPayerWalletBalanceThreshold = walletCapDiffMap[1].toLong()
            }
            if (MediationUtil.isStringValid(params[5])) {
                val puzzleGapForResurfacingMap =
                    params[5].split("_")
                if (puzzleGapForResurfacingMap.size < 2) {
                    return false
                }
                this.payerPuzzleGapForResurfacing = puzzleGapForResurfacingMap[0].toInt()
                this.nonPayerPuzzleGapForResurfacing = puzzleGapForResurfacingMap[1].toInt()
            }
            if (MediationUtil.isStringValid(params[6])) {
                val popupFreqDayMap =
                    params[6].split("_")
                if (popupFreqDayMap.size < 2) {
                    return false
                }
                this.payerPopupFreqDay = popupFreqDayMap[0].toInt()
                this.nonPayerPopupFreqDay = popupFreqDayMap[1].toInt()
            }
            if (MediationUtil.isStringValid(params[7])) {
                val lifetimeCapForAutoTriggersMap =
                    params[7].split("_")
                if (lifetimeCapForAutoTriggersMap.size < 2) {
                    return false
                }
                this.payerLifetimeCapForAutoTriggers = lifetimeCapForAutoTriggersMap[0].toInt()
                this.nonPayerLifetimeCapForAutoTriggers = lifetimeCapForAutoTriggersMap[1].toInt()
            }
            if (MediationUtil.isStringValid(params[8])) {
                val dailyCapForAutoTriggersMap =
                    params[8].split("_")
                if (dailyCapForAutoTriggersMap.size < 2) {
                    return false
                }
                // Each side of slot 8 packs two numbers joined by '@'. For example, "2@30_2@20"
                // sets payerMaxPopupPerDay 2, payerPuzzleGapController 30, nonPayerMaxPopupPerDay
                // 2 and nonPayerPuzzleGapController 20.
                val payerMap = dailyCapForAutoTriggersMap[0].split("@")
                val nonPayerMap = dailyCapForAutoTriggersMap[1].split("@")
                // Both sides are split and checked before any of the four fields is assigned, so
                // this slot never applies only one side.
                if (payerMap.size < 2 || nonPayerMap.size < 2) {
                    return false
                }
                this.payerMaxPopupPerDay = payerMap[0].toInt()
                this.payerPuzzleGapController = payerMap[1].toInt()
                this.nonPayerMaxPopupPerDay = nonPayerMap[0].toInt()
                this.nonPayerPuzzleGapController = nonPayerMap[1].toInt()
            }
            if (MediationUtil.isStringValid(params[9])) {
                val advertisersAmountWalletMap =
                    params[9].split("_")
                if (advertisersAmountWalletMap.size < 2) {
                    return false
                }
                // Unlike the other slots, a bad entry here is dropped instead of throwing. For
                // example, "100@x@5" gives [100, 5], and a side with no numbers gives an empty
                // list.
                this.payerCoinGrantVal = advertisersAmountWalletMap[0].split("@").map { it.toIntOrNull() }
                    .filterNotNull().toMutableList()
                this.nonPayerCoinGrantVal =
                    advertisersAmountWalletMap[1].split("@").map { it.toIntOrNull() }
                        .filterNotNull().toMutableList()
            }
            if (MediationUtil.isStringValid(params[10])) {
                val advertisersAmountTokenValueMap =
                    params[10].split("_")
                if (advertisersAmountTokenValueMap.size < 2) {
                    return false
                }
                // Deduct values follow the same '@' format and the same silent dropping of
                // non-numeric entries as the grant values in slot 9.
                this.payerCoinDeductVal =
                    advertisersAmountTokenValueMap[0].split("@").map { it.toIntOrNull() }
                        .filterNotNull().toMutableList()
                this.nonPayerCoinDeductVal =
                    advertisersAmountTokenValueMap[1].split("@").map { it.toIntOrNull() }
                        .filterNotNull().toMutableList()
            }
            if (MediationUtil.isStringValid(params[11])) {
                val dailyQuestString =
                    params[11].split("@")
                // With one part the quest is switched off and its coins set to 0, whatever that
                // part says; "1" alone still gives false and 0. "1@100" gives true and 100. Three
                // or more parts return false.
                when (dailyQuestString.size) {
                    1 -> {
                        this.questSwitch = false
                        this.coinGrantValOnQuest = 0
                    }
                    2 -> {
                        this.questSwitch = dailyQuestString[0] == "1"
                        this.coinGrantValOnQuest = dailyQuestString[1].toInt()
                    }
                    else -> return false
                }
            }
            if (MediationUtil.isStringValid(params[12])) {
                // This takes a single plain integer, with no payer split.
                this.ilrdActiveTime = params[12].toInt()
            }

            // The values are logged only after every slot has parsed, so these lines show the
            // state that the true return applies to.
            Logger.d("mediation log: adsSdk: bright sdk: runtime: featureSwitch: " + featureSwitch)
            Logger.d("mediation log: adsSdk: bright sdk: runtime: payerMinDiff: " + payerMinDiff)
            Logger.d("mediation log: adsSdk: bright sdk: runtime: nonPayerMinDiff: " + nonPayerMinDiff)
            Logger.d("mediation log: adsSdk: bright sdk: runtime: payerMinPuzzle: " + payerMinPuzzle)
            Logger.d("mediation log: adsSdk: bright sdk: runtime: nonPayerMinPuzzle: " + nonPayerMinPuzzle)
            Logger.d("mediation log: adsSdk: bright sdk: runtime: eligibleGeos: " + eligibleGeos)
            Logger.d("mediation log: adsSdk: bright sdk: runtime: payerWalletBalanceThreshold: " + payerWalletBalanceThreshold)
            Logger.d("mediation log: adsSdk: bright sdk: runtime: nonPayerWalletBalanceThreshold: " + nonPayerWalletBalanceThreshold)
            Logger.d("mediation log: adsSdk: bright sdk: runtime: payerPuzzleGapForResurfacing: " + payerPuzzleGapForResurfacing)
            Logger.d("mediation log: adsSdk: bright sdk: runtime: nonPayerPuzzleGapForResurfacing: " + nonPayerPuzzleGapForResurfacing)
            Logger.d("mediation log: adsSdk: bright sdk: runtime: payerPopupFreqDay: " + payerPopupFreqDay)
            Logger.d("mediation log: adsSdk: bright sdk: runtime: nonPayerPopupFreqDay: " + nonPayerPopupFreqDay)
            Logger.d("mediation log: adsSdk: bright sdk: runtime: payerLifetimeCapForAutoTriggers: " + payerLifetimeCapForAutoTriggers)
            Logger.d("mediation log: adsSdk: bright sdk: runtime: nonPayerLifetimeCapForAutoTriggers: " + nonPayerLifetimeCapForAutoTriggers)
            Logger.d("mediation log: adsSdk: bright sdk: runtime: payerMaxPopupPerDay: " + payerMaxPopupPerDay)
            Logger.d("mediation log: adsSdk: bright sdk: runtime: nonPayerMaxPopupPerDay: " + nonPayerMaxPopupPerDay)
            Logger.d("mediation log: adsSdk: bright sdk: runtime: payerPuzzleGapController: " + payerPuzzleGapController)
            Logger.d("mediation log: adsSdk: bright sdk: runtime: nonPayerPuzzleGapController: " + nonPayerPuzzleGapController)
            Logger.d("mediation log: adsSdk: bright sdk: runtime: payerCoinGrantVal: " + payerCoinGrantVal)
            Logger.d("mediation log: adsSdk: bright sdk: runtime: nonPayerCoinGrantVal: " + nonPayerCoinGrantVal)
            Logger.d("mediation log: adsSdk: bright sdk: runtime: payerCoinDeductVal: " + payerCoinDeductVal)
            Logger.d("mediation log: adsSdk: bright sdk: runtime: nonPayerCoinDeductVal: " + nonPayerCoinDeductVal)
            Logger.d("mediation log: adsSdk: bright sdk: runtime: questSwitch: " + questSwitch)
            Logger.d("mediation log: adsSdk: bright sdk: runtime: coinGrantValOnQuest: " + coinGrantValOnQuest)
            Logger.d("mediation log: adsSdk: bright sdk: runtime: ilrdActiveTime: $ilrdActiveTime")
            return true
        } catch (e: Exception) {
            // Any exception from parsing is reported through the mediation config, and the method
            // falls through to return false. Fields assigned before the failing slot keep their
            // new values.
            AdmonMediation.getInstance().admonConfig.logException(e)
        }
        return false
    }
}
