/*
 * Parses a colon-separated runtime string into minimum days and tile-number lists for each flow,
 * chosen by the user's payer status and puzzle-clear bucket. The caller sets the week's total
 * clears first. loadRuntimes divides that total by DAU days over the same window to get clears per
 * DAU day, and turns the result into a bucket using thresholds. It then uses the payer index and
 * the bucket to pick each tile list. Fields keep their defaults (-1, empty lists) until the parse
 * reaches them, so a parse that fails partway can leave only the earlier fields set.
 */
package `in`.mellavo.admon.feature.wordMasterWithAds

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class WordMasterWithAdsRuntime {
    var clearsPerDauDays: Double = 0.0
        private set
    private var totalPuzzleClears: Long = 0
    /**
     * A value of -1 means the flow is off; updateEligibility never marks such a flow eligible.
     */
    var gateLogicMinDiff: Int = -1
        private set
    var doubleLogicMinDiff: Int = -1
        private set
    var clearBucket: Int = -1
        private set
    var autoTriggerLogicMinDiff: Int = -1
        private set

    private var gateTileNumbers = listOf<Int>()
    private var doubleTileNumbers = listOf<Int>()
    private var autoTriggerTileNumbers = listOf<Int>()

    /**
     * These getters return sorted copies, so the order of tiles in the config does not matter; the
     * stored lists are left as parsed.
     */
    fun getGateTileNumbers() = gateTileNumbers.sorted()
    fun getDoubleTileNumbers() = doubleTileNumbers.sorted()
    fun getAutoTriggerTileNumbers() = autoTriggerTileNumbers.sorted()

    fun setTotalPuzzleClears(totalPuzzleClears: Long) {
        this.totalPuzzleClears = totalPuzzleClears
    }

    /**
     * Splits the thresholds on "_" and scans from the last one back, returning the index of the
     * first threshold the value meets: with "0_2_5" and 3.0, 5 fails and 2 passes, giving 1. A
     * value below all thresholds, "-1", or a non-numeric part gives -1.
     */
    private fun getUserBucket(bucketsRuntime: String, value: Double): Int {
        if (!MediationUtil.isValidString(bucketsRuntime))
            return -1

        if (bucketsRuntime == "-1")
            return -1
        try {
            val bucketsThresh = bucketsRuntime.split("_").map { it.toDouble() }

            // highest threshold that the value reaches
            for (i in bucketsThresh.indices.reversed()) {
                if (value >= bucketsThresh[i]) {
                    return i
                }
            }
        } catch (except: Exception) {
            Logger.e("Feature:", "wordMaster: exception while calculating bucket $bucketsRuntime $except")
            return -1
        }
        return -1
    }


    /**
     * Needs at least seven ":" fields. Fields 0 to 2 hold "payer_nonpayer" minimum days, field 3
     * holds bucket thresholds per payer group split by "^", and fields 4 to 6 hold tile lists
     * split by "^" for payer group, "@" for bucket and "_" between tiles.
     */
    fun loadRuntimes(runtimes: String?): Boolean {
        if (!MediationUtil.isValidString(runtimes))
            return false

        try {
            val splitRuntimes = runtimes!!.split(":")

            if (splitRuntimes.size < 7) {
                Logger.d("Feature:", "wordMaster: runtime length less ${splitRuntimes.size}")
                return false
            }

            val yesterdayMidnightTimestamp =
                MediationUtil.getDMinusNthDayMidnightTimestamp(1)
            val sevenDaysAgoMidnightTimestamp =
                MediationUtil.getDMinusNthDayMidnightTimestamp(7)
            // Payers take index 0 and non-payers index 1 in every "_" or "^" pair.
            val nonPayerBucketIndex: Int = if (AdmonMediation.instance.applicationData.payerStatus) 0 else 1
            val calendarDay = AdmonMediation.instance.applicationData.calendarDay

            val dauDaysInLast7Days = AdmonMediation.instance.featureController.historicalClient.getDauDaysLastNDays(sevenDaysAgoMidnightTimestamp, yesterdayMidnightTimestamp)
            // Zero DAU days gives 0.0 instead of dividing by zero; 21 clears over 6 days gives
            // 3.5.
            clearsPerDauDays = if (dauDaysInLast7Days == 0) 0.0 else (totalPuzzleClears.toDouble() / dauDaysInLast7Days.toDouble())

            Logger.d("Feature:", "wordMaster: calendarDay: $calendarDay")
            Logger.d("Feature:", "wordMaster: totalPuzzleClears: $totalPuzzleClears")
            Logger.d("Feature:", "wordMaster: dauDaysInLast7Days: $dauDaysInLast7Days")
            Logger.d("Feature:", "wordMaster: clearsPerDauDays: $clearsPerDauDays")

            // For example, "2_4" gives 4 for a non-payer; a missing index or a non-integer throws
            // and ends in the catch below.
            gateLogicMinDiff = splitRuntimes[0].split("_")[nonPayerBucketIndex].toInt()
            doubleLogicMinDiff = splitRuntimes[1].split("_")[nonPayerBucketIndex].toInt()
            autoTriggerLogicMinDiff = splitRuntimes[2].split("_")[nonPayerBucketIndex].toInt()

            val userClearBucketsConfig =
                splitRuntimes[3].split("^")[nonPayerBucketIndex]

            clearBucket =
                getUserBucket(userClearBucketsConfig, clearsPerDauDays)
            // A negative bucket ends the parse before any tile list is set.
            if (clearBucket < 0) {
                Logger.d(
                    "Feature:",
                    "wordMaster: clear bucket not calculated correctly $clearBucket"
                )
                return false
            }

            // Example: "1_3@2_5^4@6" for a payer in bucket 1 takes "1_3@2_5", then "2_5", then [2,
            // 5]. A bucket index past the listed groups throws and is reported as a failed parse.
            gateTileNumbers = splitRuntimes[4].split("^")[nonPayerBucketIndex].split("@")[clearBucket].split("_").map { it.toInt() }
            doubleTileNumbers = splitRuntimes[5].split("^")[nonPayerBucketIndex].split("@")[clearBucket].split("_").map { it.toInt() }
            autoTriggerTileNumbers = splitRuntimes[6].split("^")[nonPayerBucketIndex].split("@")[clearBucket].split("_").map { it.toInt() }

            Logger.d("Feature:", "wordMaster: clearBucket: $clearBucket")
            Logger.d("Feature:", "wordMaster: gateLogicMinDiff $gateLogicMinDiff")
            Logger.d("Feature:", "wordMaster: doubleLogicMinDiff $doubleLogicMinDiff")
            Logger.d("Feature:", "wordMaster: autoTriggerLogicMinDiff $autoTriggerLogicMinDiff")
            Logger.d("Feature:", "wordMaster: gateTileNumbers $gateTileNumbers")
            Logger.d("Feature:", "wordMaster: doubleTileNumbers $doubleTileNumbers")
            Logger.d("Feature:", "wordMaster: autoTriggerTileNumbers $autoTriggerTileNumbers")
        } catch(exception : Exception) {
            Logger.e("Feature:", "wordMaster: exception in parsing runtimes $exception")
            return false
        }

        return true
    }

    /**
     * Used in the health report; the tile lists appear sorted, not in config order.
     */
    override fun toString(): String {
        return "${gateLogicMinDiff}:${doubleLogicMinDiff}:${autoTriggerLogicMinDiff}:${getGateTileNumbers()}:${getDoubleTileNumbers()}:${getAutoTriggerTileNumbers()}"
    }
}
