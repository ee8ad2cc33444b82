/*
 * Turns one colon-separated runtime string into four per-user ad settings: a cool-down time, a
 * puzzle interval and two on/off switches. loadRuntimes places the user in three threshold
 * buckets: calendar day, an average clear time derived from puzzleData, and active days counted by
 * the historical client. It then uses the active-days bucket to choose one field per setting, and
 * the other two buckets to choose a number inside that field. puzzleData must be set before
 * loadRuntimes is called, and the getters return whatever the last call stored.
 */
package `in`.mellavo.admon.feature.itAdsPersonalisation

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class ItAdsPersonalisationRuntime {

    private var coolDownTimeValue: Int = 0
    private var puzzleIntervalValue: Int = 0
    private var frequencyIncSwitchValue: Int = 0

    private var frequencyLogicSwitchValue: Int = 0

    /**
     * Each bucket pair holds the chosen index and the number of thresholds; Pair(-1, -1) means not
     * computed yet or unparsable.
     */
    private var cohortBucketInfo = Pair(-1, -1)
    private var avgClearTimeBucketInfo = Pair(-1, -1)
    private var dauDaysBucketInfo = Pair(-1, -1)

    /**
     * getRuntimeForBuckets clears this on any failure, so loadRuntimes can reset it once and then
     * tell whether any of its four lookups failed.
     */
    private var areRuntimesParsedCorrectly = true
    /**
     * loadRuntimes divides the second count by the first to get the average clear time, so (4,
     * 200) gives 50.0, and a first of 0 gives 0.0.
     */
    var puzzleData = Pair(0L, 0L)

    /**
     * Reads a field of '@'-separated cohort groups, each holding '_'-separated values per
     * clear-time bucket. For example, "10_20@30_40" with cohort (1, 2) and clear-time (0, 2)
     * selects "30_40" and returns 30. Any mismatch or parse error returns 0 and clears
     * areRuntimesParsedCorrectly.
     */
    private fun getRuntimeForBuckets(
        runtimeString: String,
        bucket: Pair<*, *>,
        avgClearTimeBucket: Pair<*, *>
    ): Int {

        return try {

            if (!MediationUtil.isValidString(runtimeString)) {
                areRuntimesParsedCorrectly = false
                return 0
            }

            val runtimeStringArray = runtimeString.split("@")

            if (bucket.first as Int <= -1) {
                areRuntimesParsedCorrectly = false
                return 0
            }

            // The group count must equal the number of cohort thresholds, so every cohort bucket
            // has exactly one group.
            if (runtimeStringArray.size != bucket.second as Int) {
                areRuntimesParsedCorrectly = false
                return 0
            }

            val runtimeArray = runtimeStringArray[bucket.first as Int].split("_")

            if (avgClearTimeBucket.first as Int <= -1) {
                areRuntimesParsedCorrectly = false
                return 0
            }

            if (runtimeArray.size != avgClearTimeBucket.second as Int) {
                areRuntimesParsedCorrectly = false
                return 0
            }

            Integer.parseInt(runtimeArray[avgClearTimeBucket.first as Int])

        } catch (e: Exception) {
            // A non-integer value lands here, and the error is also passed to the config's
            // exception logger.
            areRuntimesParsedCorrectly = false
            Logger.d("Feature:", "itAdPersonalisation: exception while calculating bucket runtimes $runtimeString")
            AdmonMediation.instance.admonConfig.logException(e)
            0
        }
    }

    /**
     * Treats the '_'-separated values as ascending thresholds and returns the highest index whose
     * threshold the value reaches, paired with the threshold count; "0_3_7" with 5 gives (1, 3).
     */
    private fun getUserBucket(bucketString: String, value: Double): Pair<Int, Int> {

        if (!MediationUtil.isValidString(bucketString)) {
            return Pair(-1, -1)
        }

        if (bucketString == "-1") {
            return Pair(-1, -1)
        }

        try {

            val bucketStringArray = bucketString.split("_")
            val buckets = ArrayList<Double>(bucketStringArray.size)
            for (bucketRange in bucketStringArray) {
                buckets.add(bucketRange.toDouble())
            }

            var i = buckets.size - 1
            while (i >= 0) {
                if (value >= buckets[i]) {
                    return Pair(i, buckets.size)
                }
                i--
            }

            // Only reached when the value is below every threshold, so i is -1 here and
            // loadRuntimes rejects the result.
            return Pair(i, buckets.size)

        } catch (e: Exception) {
            Logger.e("Feature:", "itAdPersonalisation: exception while calculating bucket $bucketString $e")
            return Pair(-1, -1)
        }
    }

    fun getCoolDownTime(): Int {
        return coolDownTimeValue
    }

    fun getPuzzleInterval(): Int {
        return puzzleIntervalValue
    }

    /**
     * Returns true only when all three buckets resolve and all four settings parse; on false,
     * settings already assigned keep their values, including a 0 from a failed lookup.
     */
    fun loadRuntimes(runtimeString: String) : Boolean {

        if(!MediationUtil.isValidString(runtimeString)) {
            return false
        }

        try {

            val dataArray = runtimeString.split(":")

            // Fields 0-2 hold thresholds and fields 3-18 hold four groups of four fields, so 19 is
            // the minimum.
            if (dataArray.size < 19) {
                Logger.d("Feature:", "itAdPersonalisation: runtime length less ${dataArray.size}")
                return false
            }


            val avgClearTime = if (puzzleData.first as Long != 0L) {
                (puzzleData.second as Long).toDouble() / (puzzleData.first as Long).toDouble()
            } else 0.0

            val calendarDay = AdmonMediation.instance.applicationData.calendarDay

            val dMinusNthDayMidnightTimestamp = MediationUtil.getDMinusNthDayMidnightTimestamp(1L)
            val dMinusNthDayMidnightTimestampForDauDays = MediationUtil.getDMinusNthDayMidnightTimestamp(7L)
            val dauDaysInLast7Days = AdmonMediation.instance.featureController.historicalClient.getDauDaysLastNDays(
                dMinusNthDayMidnightTimestampForDauDays,
                dMinusNthDayMidnightTimestamp
            )

            Logger.d("Feature:", "itAdPersonalisation: calendarDay: $calendarDay")
            Logger.d("Feature:", "itAdPersonalisation: puzzleData: $puzzleData")
            Logger.d("Feature:", "itAdPersonalisation: avgPuzzleClearTime: $avgClearTime")
            Logger.d("Feature:", "itAdPersonalisation: dauDaysInLast7Days: $dauDaysInLast7Days")

            cohortBucketInfo = getUserBucket(dataArray[0], calendarDay.toDouble())
            avgClearTimeBucketInfo = getUserBucket(dataArray[1], avgClearTime)
            dauDaysBucketInfo = getUserBucket(dataArray[2], dauDaysInLast7Days.toDouble())

            Logger.d("Feature:", "itAdPersonalisation: cohortBucket: ${cohortBucketInfo.first} cohortBucketLength: ${cohortBucketInfo.second}")
            Logger.d("Feature:", "itAdPersonalisation: avgClearTimeBucket: ${avgClearTimeBucketInfo.first} avgClearTimeBucketLength: ${avgClearTimeBucketInfo.second}")
            Logger.d("Feature:", "itAdPersonalisation: dauDaysBucket: ${dauDaysBucketInfo.first} dauDaysBucketLength: ${dauDaysBucketInfo.second}")

            // A value below its first threshold gives index -1, which turns the feature off.
            if (cohortBucketInfo.first as Int == -1 || avgClearTimeBucketInfo.first as Int == -1 || dauDaysBucketInfo.first as Int == -1) {
                Logger.d("Feature:", "itAdPersonalisation: buckets calculated are not correct")
                return false
            }

            // Each setting has one field per active-days bucket, so exactly four thresholds keep
            // index plus offset inside that setting's group; index 3 makes the last lookup read
            // field 18.
            if (dauDaysBucketInfo.second as Int != 4) {
                Logger.d("Feature:", "itAdPersonalisation: dau days bucket length is wrong, turning off feature")
                return false
            }

            // Reset here so that only the four lookups below can make the result false.
            areRuntimesParsedCorrectly = true

            // Offsets 3, 7, 11 and 15 start the cool-down, puzzle interval, frequency logic and
            // frequency increase groups.
            coolDownTimeValue = getRuntimeForBuckets(
                dataArray[(dauDaysBucketInfo.first as Int) + 3],
                cohortBucketInfo,
                avgClearTimeBucketInfo
            )

            puzzleIntervalValue = getRuntimeForBuckets(
                dataArray[(dauDaysBucketInfo.first as Int) + 7],
                cohortBucketInfo,
                avgClearTimeBucketInfo
            )

            frequencyLogicSwitchValue = getRuntimeForBuckets(
                dataArray[(dauDaysBucketInfo.first as Int) + 11],
                cohortBucketInfo,
                avgClearTimeBucketInfo
            )

            frequencyIncSwitchValue = getRuntimeForBuckets(
                dataArray[(dauDaysBucketInfo.first as Int) + 15],
                cohortBucketInfo,
                avgClearTimeBucketInfo
            )

            Logger.d("Feature:", "itAdPersonalisation: frequencyLogicSwitch $frequencyLogicSwitchValue")
            Logger.d("Feature:", "itAdPersonalisation: frequencyIncSwitch $frequencyIncSwitchValue")
            Logger.d("Feature:", "itAdPersonalisation: coolDownTime $coolDownTimeValue")
            Logger.d("Feature:", "itAdPersonalisation: puzzleInterval $puzzleIntervalValue")

            if (areRuntimesParsedCorrectly) {
                return true
            }

            return false

        } catch (e: Exception) {
            Logger.e("Feature:", "itAdPersonalisation: exception in parsing runtimes $e")
            return false
        }
    }

    /**
     * Any value other than 1, including the 0 left by a failed lookup, reads as off.
     */
    fun getFrequencyLogicSwitch(): Boolean {
        return frequencyLogicSwitchValue == 1
    }

    fun getFrequencyIncSwitch(): Boolean {
        return frequencyIncSwitchValue == 1
    }

    /**
     * Lists the increase switch before the logic switch, the reverse of their order in the runtime
     * string.
     */
    override fun toString(): String {
        return "$coolDownTimeValue:$puzzleIntervalValue:$frequencyIncSwitchValue:$frequencyLogicSwitchValue"
    }
}
