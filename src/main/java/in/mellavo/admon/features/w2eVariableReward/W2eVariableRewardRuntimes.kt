/*
 * Parses a colon-separated runtime configuration string for a variable-reward feature and keeps
 * the values picked for the current user. `loadRuntimes` is the entry point and must run first. It
 * splits the string into fields and finds the user's cohort from their calendar day. It checks
 * each field's bucket lists, then picks per-cohort rv-impression and wallet-balance thresholds. It
 * then uses the user's recent rewarded-impression average to pick one reward/probability field.
 * Any failure returns false and records a reason and key; fields parsed before the failure keep
 * their new values.
 */
package `in`.mellavo.admon.features.w2eVariableReward

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.features.historicClient.HistoricClient
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlin.coroutines.cancellation.CancellationException

class W2eVariableRewardRuntimes (
    private val historicClient: HistoricClient
) {
    /**
     * Stays -1 until `loadRuntimes` parses field 1, and `getRvImpsBucketNumber` reads it as the
     * number of days to look back.
     */
    var lookBackPeriodRuntime: Int = -1
        private set

    /**
     * Ascending thresholds, one per rv bucket, taken from field 6 for the user's cohort only.
     */
    var rvImpsPerDauBucketRuntime: List<Double> = emptyList()
        private set

    private var walletBalanceBucketRuntime: List<Int> = emptyList()

    /**
     * Each entry has the form "rewards^probabilities", with one entry per wallet-balance bucket.
     */
    var rewardValueProbabilityRuntime: List<String> = emptyList()
        private set

    var higherRewardFirst : Int = -1
        private set

    var resurfacePopMinDiff : Int = -1
             private set
    var flowsToRunFeatureRuntime: List<String> = emptyList()
        private set
    private var cohortBuckets: List<Int> = emptyList()

    /**
     * The catch branch of `loadRuntimes` does not change this. After an exception it holds this
     * default, or whatever an earlier failure stored.
     */
    var inValidRuntimeReason : String = "Exception While loading runtimes"
        private set

    var issueCausingKey : String = ""
        private set

    private var rvImpsBucketNumber: Int = -1

    private var isUserInExcludeMindiff = false


    fun getwalletBalancePerDauBucketRuntime(): List<Int> {
        return walletBalanceBucketRuntime
    }

    /**
     * Scans from the last threshold down and returns the highest index whose day threshold is at
     * or below the user's calendar day. For example, thresholds [0,7,30] with day 10 give 1, and
     * day 40 gives 2. A day below every threshold falls through to 0. The calendar day comes from
     * the mediation singleton's historic client, not the constructor's.
     */
    fun getCohortIndex(cohortBuckets: List<Int>) : Int {
        val calendarDay = AdmonMediation.getInstance().featureController.historicClient.getCalenderDayForUser()
        Logger.d("mediation log: adsSdk: w2eVariableReward calendarDay = $calendarDay")
        for (i in cohortBuckets.indices.reversed()) {
            if (calendarDay >= cohortBuckets[i]) {
                return i
            }
        }
        return 0
    }

    /**
     * Returns true if the calendar day lies inside any inclusive range. A piece that does not
     * split into exactly two parts is ignored. A non-numeric bound throws a NullPointerException,
     * which `loadRuntimes` catches.
     */
    fun getIsUserInExcludeMinDiff(excludeBucket: String): Boolean {
        if (excludeBucket == "-1") return false
        val calendarDay = AdmonMediation.getInstance().featureController.historicClient.getCalenderDayForUser()
        // ranges are '^'-separated, each given as "minDay_maxDay"
        val bucketRanges = excludeBucket.split("^")
        for (c in bucketRanges) {
            val bucketRange = c.split("_")
            if (bucketRange.size == 2) {
                val minimumDay = bucketRange[0].toIntOrNull()!!
                val maximumDay = bucketRange[1].toIntOrNull()!!
                if (calendarDay in minimumDay..maximumDay) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Requires `lookBackPeriodRuntime` and `rvImpsPerDauBucketRuntime` to be loaded already. It
     * averages rewarded impressions over the days the user was active between the look-back
     * midnight and yesterday's midnight.
     */
    suspend fun getRvImpsBucketNumber(): Int {
        val yesterdayLocalEpochMs = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(1)

        val localLookBackPeriodNMidnightEpochMs =
            MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(lookBackPeriodRuntime)


        val dauDays = historicClient.getDauDaysLastNDays(
            localLookBackPeriodNMidnightEpochMs,
            yesterdayLocalEpochMs
        )

        val placementImpsList = historicClient.getPlacementImpsLastNDays(
            3,
            -1,
            localLookBackPeriodNMidnightEpochMs,
            yesterdayLocalEpochMs
        )

        // Only the first element of the returned pair is used, as the total of rewarded
        // impressions.
        val totalRvImps = placementImpsList.first

        // Zero active days gives an average of 0.0 rather than a division by zero.
        val rvImpsPerDauDayAvg = if(dauDays == 0 ) 0.0 else totalRvImps/dauDays.toDouble()

        Logger.d("mediation log: adsSdk: w2eVariableReward total rv watched in look back days = $totalRvImps")

        Logger.d("mediation log: adsSdk: w2eVariableReward dauDays = $dauDays")

        Logger.d("mediation log: adsSdk: w2eVariableReward rvImpsPerDauDayAvg = $rvImpsPerDauDayAvg")



        // Returns the highest threshold index the average reaches. For example, 12 impressions
        // over 4 days gives 3.0, and thresholds [0.0,2.0,5.0] give 1. An average below every
        // threshold, or an empty list, gives 0.
        for (i in rvImpsPerDauBucketRuntime.size -1 downTo 0) {
            if (rvImpsPerDauDayAvg >= rvImpsPerDauBucketRuntime[i]) {
                return i
            }
        }
        return 0
    }


    /**
     * Needs one bucket list per cohort, and every list must have as many "_"-separated values as
     * the first. For example, "0_2_5@0_3_6" passes with two cohorts. Values are not parsed here.
     */
    fun isRvImpsOrWalletBalanceBucketValid(buckets: List<String>, cohortBucketsSize: Int): Boolean {
        if (buckets.size != cohortBucketsSize) {
            return false
        }
        // `buckets[0]` exists here because `split` always returns at least one element, so the
        // size check above leaves a non-empty list.
        val strategiesSize = buckets[0].split("_").size
        for (strategy in buckets) {
            val currentStrategiesSize = strategy.split("_").size
            if (strategiesSize != currentStrategiesSize) {
                return false
            }
        }
        return true
    }

    /**
     * Must run after `walletBalanceBucketRuntime` is set, since it needs one entry per
     * wallet-balance bucket. Each entry must split on '^' into exactly two halves with equal "_"
     * counts, so each reward is paired with a probability.
     */
    fun isValidProbabilities(probabilites: List<String>): Boolean {
        if(walletBalanceBucketRuntime.size != probabilites.size){
            Logger.d("mediation log: adsSdk: w2eVariableReward not enough probability string based on buckets")
            return false
        }
        for(items in probabilites){
            val probabilityStrategySplit = items.split("^")
            if(probabilityStrategySplit.size != 2 ){
                Logger.d("mediation log: adsSdk: w2eVariableReward every probability is not valid parts = $probabilityStrategySplit")
                return false
            }
            val rewardBucket = probabilityStrategySplit[0].split("_")
            val probabilityBucket = probabilityStrategySplit[1].split("_")
            if(rewardBucket.size != probabilityBucket.size ){
                Logger.d("mediation log: adsSdk: w2eVariableReward in this probabiliity reward and proabability is not valid = $probabilityStrategySplit")
                return false
            }
        }
        return true
    }

    fun updateInvalidRuntimeReasonAndKey(reason : String, key : String){
        inValidRuntimeReason = reason
        issueCausingKey = key
    }

    /**
     * Fields are validated and assigned in order, so a later failure leaves earlier fields
     * updated. Number-format and index errors are caught and reported as false.
     */
    suspend fun loadRuntimes(runtimeData: String): Boolean {
        if (MediationUtil.isStringValid(runtimeData)) {
            try {
                // ':'-separated fields; index 8 onward hold one reward value bucket per rv imps bucket
                val runtimeDataArray = runtimeData.split(":")

                Logger.d("mediation log: adsSdk: w2eVariableReward: runtimeData length = ${runtimeDataArray.size}")

                if(runtimeDataArray.size < 9){
                    updateInvalidRuntimeReasonAndKey("runtimes missing invalid length", "no specific key")
                    return false
                }

                historicClient.getUserPayerStatus()

                // A single value of -1 in field 0 switches the feature off for everyone.
                cohortBuckets = runtimeDataArray[0].split("_").map { it.toInt() }

                if(cohortBuckets == listOf(-1)){
                    updateInvalidRuntimeReasonAndKey("cohort Bucket is set to -1", "cohortBucket")
                    return false
                }

                // The cohort index is computed before the bucket fields are checked, and is later
                // used to index their per-cohort lists.
                val cohortBucketsIndex = getCohortIndex(cohortBuckets)

                lookBackPeriodRuntime = runtimeDataArray[1].toInt()

                higherRewardFirst = runtimeDataArray[2].toInt()

                resurfacePopMinDiff = runtimeDataArray[3].toInt()

                flowsToRunFeatureRuntime = runtimeDataArray[4].split("@")

                isUserInExcludeMindiff = getIsUserInExcludeMinDiff(runtimeDataArray[5])

                // users within an excluded calendar-day range do not get the feature
                if(isUserInExcludeMindiff){
                    updateInvalidRuntimeReasonAndKey("userInExcludeMinDiff", "isUserInExcludeMindiff")
                    return false
                }


                // one '@'-separated bucket list per cohort
                val rvImpsPerDauBucketContainer = runtimeDataArray[6].split("@")

                if(!isRvImpsOrWalletBalanceBucketValid(rvImpsPerDauBucketContainer, cohortBuckets.size)){
                    updateInvalidRuntimeReasonAndKey("InValid RvImpsPerDauBucket", "rvImpsPerDauBucket")
                    return false
                }

                rvImpsPerDauBucketRuntime =
                    rvImpsPerDauBucketContainer[cohortBucketsIndex].split("_").map { it.toDouble() }


                val walletBalancePerDauBucketContainer =
                    runtimeDataArray[7].split("@")

                // Wallet buckets must be assigned before the loop below, because
                // `isValidProbabilities` compares each field against their count.
                if(!isRvImpsOrWalletBalanceBucketValid(walletBalancePerDauBucketContainer, cohortBuckets.size)){
                    updateInvalidRuntimeReasonAndKey("InValid WalletBalanceBucket", "walletBalanceBucket")
                    return false
                }

                walletBalanceBucketRuntime =
                    walletBalancePerDauBucketContainer[cohortBucketsIndex].split("_").map { it.toInt() }

                // Every reward field from 8 onward is validated, not just the one picked later, so
                // any malformed field rejects the whole configuration.
                for (i in 8 until runtimeDataArray.size) {

                    // each entry is "rewards^probabilities", one per wallet balance bucket
                    val probabilities = runtimeDataArray[i].split("@")

                    val rewardAndProbabilityIsValid =  isValidProbabilities(probabilities)

                    if(!rewardAndProbabilityIsValid){
                        updateInvalidRuntimeReasonAndKey("Invalid rewardbucket", "Reward_value_Bucket$i")
                        return false
                    }

                }
                // This runs only now because it needs both the look-back period and the rv
                // thresholds loaded above.
                rvImpsBucketNumber = getRvImpsBucketNumber()

                rewardValueProbabilityRuntime =
                    if (8 + rvImpsBucketNumber < runtimeDataArray.size) {
                        runtimeDataArray[8 + rvImpsBucketNumber].split("@")
                    } else {
                        runtimeDataArray[8].split("@")
                    }

                Logger.d("mediation log: adsSdk: w2eVariableReward: cohortBuckets = $cohortBuckets")
                Logger.d("mediation log: adsSdk: w2eVariableReward: lookBackPeriod = $lookBackPeriodRuntime")

                Logger.d("mediation log: adsSdk: w2eVariableReward: higherRewardFirst = $higherRewardFirst")
                Logger.d("mediation log: adsSdk: w2eVariableReward: resurfacePopUpMinDiff = $resurfacePopMinDiff")

                Logger.d("mediation log: adsSdk: w2eVariableReward: flowsToRunFeature = $flowsToRunFeatureRuntime")

                Logger.d("mediation log: adsSdk: w2eVariableReward: isUserInExcludeMindiffRuntime = ${runtimeDataArray[5]}")
                Logger.d("mediation log: adsSdk: w2eVariableReward: isUserInExcludeMindiff = $isUserInExcludeMindiff")


                Logger.d("mediation log: adsSdk: w2eVariableReward: rewardValueProbability = $rewardValueProbabilityRuntime")

                return true
            } catch (e: Exception) {
                // Rethrown so coroutine cancellation propagates instead of being logged as a parse
                // failure.
                if (e is CancellationException) throw e
                Logger.d("mediation log: adsSdk: w2eVariableReward exception while parsing the data e = $e")
                AdmonMediation.getInstance().admonConfig.logException(e)
                return false
            }
        } else {
            // Reached when `isStringValid` rejects the input; no fields are changed on this path.
            updateInvalidRuntimeReasonAndKey("runtimes not loaded from v3 properly", "no specific key")
            return false
        }
    }

}
