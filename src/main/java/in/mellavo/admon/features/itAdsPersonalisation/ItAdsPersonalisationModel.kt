/*
 * Parses a colon-separated runtime string and places the user into three buckets: calendar-day
 * cohort, average puzzle clear time, and active days, the last two measured from seven days back
 * to yesterday. It then reads four per-user values from tables inside the string, indexed by those
 * buckets. loadRuntimes must run before the getters mean anything; until then they return 0 or
 * false. The bucket pairs and the areRuntimesParsedCorrectly flag are shared state.
 * getRuntimeForBuckets clears that flag on any lookup failure, and loadRuntimes returns it after a
 * full pass.
 */
package `in`.mellavo.admon.features.itAdsPersonalisation

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class ItAdsPersonalisationModel {

    /**
     * Both switch values count as on only when the parsed value is exactly 1; any other number
     * reads as off.
     */
    private var frequencyLogicSwitchValue = 0
    private var frequencyIncSwitchValue = 0
    private var coolDownTime = 0

    private var puzzleInterval = 0

    /**
     * Each bucket pair holds (bucketIndex, bucketLength); -1 in either slot means no valid bucket
     * was found.
     */
    private var cohortBucketInfo: Pair<Int, Int> = Pair(-1, -1)
    private var avgClearTimeBucketInfo: Pair<Int, Int> = Pair(-1, -1)
    private var dauDaysBucketInfo: Pair<Int, Int> = Pair(-1, -1)
    /**
     * Starts true and is set false by any failed table lookup, so one bad table makes loadRuntimes
     * report failure even though the other values were stored.
     */
    private var areRuntimesParsedCorrectly: Boolean = true

    /**
     * @param runtimeString runtimes separated by "@" and then by "_"
     * @param firstBucketInfo (first bucketIndex, bucketLength)
     * @param secondBucketInfo (second bucketIndex, bucketLength)
     * @return runtime parsed to int, or 0 if it could not be parsed
     */
    private fun getRuntimeForBuckets(
        runtimeString: String,
        firstBucketInfo: Pair<Int, Int>,
        secondBucketInfo: Pair<Int, Int>,
    ): Int {
        return try {
            if (!MediationUtil.isStringValid(runtimeString)) {
                areRuntimesParsedCorrectly = false
                0
            } else {
                // The "@" parts are picked by the first bucket's index and the "_" parts by the
                // second's. For example, "1_2@3_4@5_6@7_8" with first (2,4) and second (1,2)
                // selects "5_6" and returns 6.
                val runtimeArray: Array<String> = runtimeString.split("@").toTypedArray()

                // The part count must equal the number of bucket thresholds, so each table lines
                // up with its bucket list; a mismatch or missing bucket gives 0.
                if (firstBucketInfo.first > -1) {
                    if (runtimeArray.size != firstBucketInfo.second) {
                        areRuntimesParsedCorrectly = false
                        return 0
                    }
                } else {
                    areRuntimesParsedCorrectly = false
                    return 0
                }

                val secondRuntimeArray = runtimeArray[firstBucketInfo.first].split("_")

                if (secondBucketInfo.first > -1) {
                    if (secondRuntimeArray.size != secondBucketInfo.second) {
                        areRuntimesParsedCorrectly = false
                        return 0
                    }
                } else {
                    areRuntimesParsedCorrectly = false
                    return 0
                }

                // A non-integer entry throws here and ends in the catch below, which returns 0 and
                // clears the flag.
                return secondRuntimeArray[secondBucketInfo.first].toInt()
            }
        } catch (e: Exception) {
            areRuntimesParsedCorrectly = false
            Logger.d("mediation log: itAdPersonalisation: exception while calculating bucket runtimes $runtimeString")
            AdmonMediation.getInstance().admonConfig.logException(e)
            0
        }
    }

    fun getCoolDownTime() = coolDownTime

    fun getFrequencyIncSwitch() = frequencyIncSwitchValue == 1

    fun getFrequencyLogicSwitch() = frequencyLogicSwitchValue == 1

    fun getPuzzleInterval() = puzzleInterval


    /**
     * @param runtimeData string to parse, with entries separated by ":"
     * @return true if it was parsed correctly otherwise false
     */
    suspend fun loadRuntimes(runtimeData: String): Boolean {
        if (!MediationUtil.isStringValid(runtimeData)) {
            return false
        } else {
            try {
                val runtimeArray = runtimeData.split(":").toTypedArray()
                // Thirteen entries are needed: 0 to 2 hold bucket thresholds, 3 and 4 hold the
                // switch tables, 5 to 8 hold cool down tables, and 9 to 12 hold puzzle interval
                // tables, one for each active-days bucket.
                if (runtimeArray.size >= 13) {
                    val dMinus1DayTimeStamp = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(1)
                    val dMinus7DayTimeStamp = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(7)

                    val calendarDay = AdmonMediation.getInstance().featureController.historicClient.getCalenderDayForUser()

                    val puzzleData =
                        AdmonMediation.getInstance().featureController.historicClient.getPuzzleClearDetailsLastNDays(
                            dMinus7DayTimeStamp,
                            dMinus1DayTimeStamp,
                            "main"
                        )

                    // The average stays 0.0 when the first count is zero, which avoids dividing by
                    // zero for users with no cleared puzzles.
                    var avgPuzzleClearTime = 0.0

                    if (puzzleData.first != 0L) {
                        avgPuzzleClearTime = (puzzleData.second.toDouble() / puzzleData.first.toDouble())
                    }

                    val activeDays =
                        AdmonMediation.getInstance().featureController.historicClient.getDauDaysLastNDays(
                            dMinus7DayTimeStamp,
                            dMinus1DayTimeStamp
                        )

                    Logger.d("mediation log: itAdPersonalisation: calendarDay: $calendarDay")
                    Logger.d("mediation log: itAdPersonalisation: puzzleData: $puzzleData")
                    Logger.d("mediation log: itAdPersonalisation: avgPuzzleClearTime: $avgPuzzleClearTime")
                    Logger.d("mediation log: itAdPersonalisation: dauDaysInLast7Days: $activeDays")


                    cohortBucketInfo = getUserBucket(runtimeArray[0], calendarDay.toDouble())
                    avgClearTimeBucketInfo = getUserBucket(runtimeArray[1], avgPuzzleClearTime)
                    dauDaysBucketInfo = getUserBucket(runtimeArray[2], activeDays.toDouble())

                    Logger.d("mediation log: itAdPersonalisation: cohortBucket: ${cohortBucketInfo.first} cohortBucketLength: ${cohortBucketInfo.second}")
                    Logger.d("mediation log: itAdPersonalisation: avgClearTimeBucket: ${avgClearTimeBucketInfo.first} avgClearTimeBucketLength: ${avgClearTimeBucketInfo.second}")
                    Logger.d("mediation log: itAdPersonalisation: dauDaysBucket: ${dauDaysBucketInfo.first} dauDaysBucketLength: ${dauDaysBucketInfo.second}")

                    // A bucket index is also -1 when the user value is below the lowest threshold,
                    // so such users fail here along with malformed thresholds.
                    if (cohortBucketInfo.first != -1 && avgClearTimeBucketInfo.first != -1 && dauDaysBucketInfo.first != -1) {

                        //Checking if dau days bucket length is 4
                        if (dauDaysBucketInfo.second != 4) {
                            // Exactly four active-days buckets are required because the cool down
                            // and puzzle interval tables are indexed at 5 plus and 9 plus that
                            // bucket, which stays inside the 13-entry minimum.
                            Logger.d("mediation log: itAdPersonalisation: dau days bucket length is wrong, turning off feature")
                            return false
                        }


                        // Both switches are looked up by active-days bucket first and clear-time
                        // bucket second, in contrast to the two values below, which use cohort
                        // first.
                        frequencyLogicSwitchValue = getRuntimeForBuckets(
                            runtimeData.split(":").toTypedArray()[3],
                            dauDaysBucketInfo,
                            avgClearTimeBucketInfo
                        )
                        frequencyIncSwitchValue = getRuntimeForBuckets(
                            runtimeData.split(":").toTypedArray()[4],
                            dauDaysBucketInfo,
                            avgClearTimeBucketInfo
                        )
                        // The active-days bucket chooses which entry to read; for example, bucket
                        // 2 reads entry 7 for cool down and entry 11 for puzzle interval.
                        coolDownTime = getRuntimeForBuckets(
                            runtimeData.split(":").toTypedArray()[5 + dauDaysBucketInfo.first],
                            cohortBucketInfo,
                            avgClearTimeBucketInfo
                        )
                        puzzleInterval = getRuntimeForBuckets(
                            runtimeData.split(":").toTypedArray()[9 + dauDaysBucketInfo.first],
                            cohortBucketInfo,
                            avgClearTimeBucketInfo
                        )


                        Logger.d("mediation log: itAdPersonalisation: frequencyLogicSwitch $frequencyLogicSwitchValue")
                        Logger.d("mediation log: itAdPersonalisation: frequencyIncSwitch $frequencyIncSwitchValue")
                        Logger.d("mediation log: itAdPersonalisation: coolDownTime $coolDownTime")
                        Logger.d("mediation log: itAdPersonalisation: puzzleInterval $puzzleInterval")
                    } else {
                        Logger.d("mediation log: itAdPersonalisation: buckets calculated are not correct")
                        return false
                    }
                } else {
                    Logger.d("mediation log: itAdPersonalisation: runtime length less ${runtimeArray.size}")
                    return false
                }
            } catch (e: Exception) {
                Logger.d("mediation log: itAdPersonalisation: exception in parsing runtimes $e")
                AdmonMediation.getInstance().admonConfig.logException(e)
                // The caught exception covers failures in the history calls as well as in parsing.
                return false
            }
        }
        // This is reached only after all four lookups; it reports whether every one of them
        // succeeded.
        return areRuntimesParsedCorrectly
    }


    /**
     * @param bucketString bucket thresholds separated by "_"
     * @param userValue value of the user
     * finds the highest bucket whose threshold the user value reaches
     * @return the bucketIndex and the bucketLength, or (-1, -1) if the buckets are invalid
     */
    private fun getUserBucket(bucketString: String, userValue: Double): Pair<Int, Int> {
        if (!MediationUtil.isStringValid(bucketString)) {
            return Pair(-1, -1)
        }
        // The string "-1" marks a bucket list with no thresholds and is treated the same as an
        // invalid string.
        if (bucketString.equals("-1")) {
            return Pair(-1, -1)
        }

        var bucketIndex = -1

        return try {
            // A non-numeric threshold throws here, and the catch returns (-1, -1).
            val bucketArray = bucketString.split("_").toTypedArray().map {
                it.toDouble()
            }

            // Thresholds are scanned from the last one down, so they are expected in ascending
            // order. For example, "0_3_7" with value 5 gives (1, 3), value 9 gives (2, 3), and
            // value -1 gives (-1, 3).
            for (i in bucketArray.indices.reversed()) {
                if (userValue >= bucketArray[i]) {
                    bucketIndex = i
                    break
                }
            }
            return Pair(bucketIndex, bucketArray.size)
        } catch (e: Exception) {
            Logger.d("mediation log: itAdPersonalisation: exception while calculating bucket $bucketString $e")
            AdmonMediation.getInstance().admonConfig.logException(e)
            Pair(-1, -1)
        }
    }
}
