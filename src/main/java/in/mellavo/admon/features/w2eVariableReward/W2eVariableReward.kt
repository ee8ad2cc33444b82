/*
 * Decides whether a variable reward applies to this user and, when it does, picks a cash amount
 * for each rewarded video and sends it to the game. initialize must run first: it checks the
 * game's feature flag, the experiment variant and the runtime config, then fills the reward and
 * probability buckets for the user's wallet-balance bucket, and only then sets the eligibility
 * flag. sendUpdatedRewardToGameOnVideoStarted later reads that flag and those buckets on a
 * background coroutine to draw a reward. Tracking counters are sent for the first session of the
 * day, for invalid runtimes and for granted cash.
 */
package `in`.mellavo.admon.features.w2eVariableReward

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.features.historicClient.HistoricClient
import `in`.mellavo.admon.util.CoroutineManager
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlin.random.Random
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * State shared across calls; the client, runtimes and buckets stay null or empty until initialize
 * fills them, and most methods dereference them with !!.
 */
class W2eVariableReward {
    /**
     * Becomes true only at the end of initialize, after the runtimes load and the probabilities
     * add to 100; it gates reward sending and is reported in first-session tracking.
     */
    private var isFeatureEligible =  false
    private var historicClient: HistoricClient? = null

    private var w2eVariableRewardRuntimes: W2eVariableRewardRuntimes? = null

    /**
     * Parallel lists: the probability at index i is the percentage weight of the reward at index
     * i.
     */
    private var rewardBucket: List<Int> = listOf()
    private var probabilityBucket: List<Int> = listOf()

    /**
     * The client is stored first because runtime lookup and tracking read it with !!; every early
     * return leaves the feature ineligible.
     */
    suspend fun initialize(historicClient: HistoricClient) {
        this.historicClient = historicClient
        val isFeatureEnabledFromGame = AdmonMediation.instance.admonConfig.featureFlags["w2evrw"] as Boolean?

        if(isFeatureEnabledFromGame == null || !isFeatureEnabledFromGame) {
            Logger.d("mediation log: adsSdk: w2eVariableReward: Feature not enabled from game")
            return
        }

        val experimentVariant = AdmonMediation.instance.admonConfig.getExperimentVariant("w2e_variable_reward")
        // Variant 0 is the control group: only first-session tracking is sent, with a seven-day
        // look-back, and no runtime is loaded.
        if(experimentVariant == 0) {
            sendTrackingForFirstSessionOfDay(7)
            Logger.d("mediation log: adsSdk: w2eVariableReward: Experiment in control")
            return
        }
        // A variant other than 1 to 3 yields an empty string, so loadRuntimes decides whether that
        // counts as valid.
        val runtimeString = getRuntimeString(experimentVariant)
        w2eVariableRewardRuntimes = W2eVariableRewardRuntimes(historicClient)
        val isRuntimeValid =  w2eVariableRewardRuntimes!!.loadRuntimes(runtimeString)

        if(!isRuntimeValid) {
            Logger.d("mediation log: adsSdk: w2eVariableReward: runtimes are not loaded")

            sendTrackingForInvalidRuntime()
            sendTrackingForFirstSessionOfDay(7)
            return
        }

        // This runs only after a successful load because it reads the look-back period and the
        // probability entries from the runtimes.
        if(!updateRewardBucketAndProbabilityBuckets()) {
            w2eVariableRewardRuntimes!!.updateInvalidRuntimeReasonAndKey("sum of total probability is not 1", "probabilityBucket")
            sendTrackingForInvalidRuntime()
            return
        }
        isFeatureEligible = true
        // Eligibility is set before tracking, so this counter reports true and uses the configured
        // look-back instead of seven days.
        sendTrackingForFirstSessionOfDay(w2eVariableRewardRuntimes!!.lookBackPeriodRuntime)
        sendDataToGame()
    }

    /**
     * The wallet bucket selects one entry, formatted as rewards and probabilities split by "^",
     * each underscore-separated; "10_20_50^0.5_0.3_0.2" gives rewards [10, 20, 50]. A non-numeric
     * part throws NumberFormatException out of initialize.
     */
    suspend fun updateRewardBucketAndProbabilityBuckets() : Boolean{
        val bucketNumber = getWalletBalanceImpsBucketNumber()

        // A bucket index beyond this list's size throws IndexOutOfBoundsException.
        val finalProbabilityString = w2eVariableRewardRuntimes!!.rewardValueProbabilityRuntime[bucketNumber]

        val splitByBuckets = finalProbabilityString.split("^")
        Logger.d("mediation log: adsSdk: w2eVariableReward: final probabilityString = $splitByBuckets")

        val reward = splitByBuckets[0].split("_").map { it.toInt() }
        rewardBucket = reward

        // Each probability is scaled to a whole percentage and rounded, so "0.5_0.3_0.2" becomes
        // [50, 30, 20]; the buckets pass only when these add to exactly 100.
        val probability = splitByBuckets[1].split("_").map { Math.round(it.toDouble() * 100).toInt() }
        probabilityBucket = probability
        Logger.d("mediation log: adsSdk: w2eVariableReward: probability sum  = ${probability.sum()}")

        return probability.sum() == 100
    }

    /**
     * Uses the same key choice as getRuntimeString but returns the key itself, for error tracking;
     * an unknown variant gives an empty name.
     */
    fun getRuntimeName(experimentVariant: Int) : String {
        val isUserIsPayer = historicClient!!.userPayerStatus
        var runtimeName = ""

        when(experimentVariant) {
            1 -> {
                runtimeName = if(isUserIsPayer) "admon_payer_var_reward_set1" else "admon_non_payer_var_reward_set1"
            }
            2 -> {
                runtimeName = if(isUserIsPayer) "admon_payer_var_reward_set2" else "admon_non_payer_var_reward_set2"
            }
            3 -> {
                runtimeName = if(isUserIsPayer) "admon_payer_var_reward_set3" else "admon_non_payer_var_reward_set3"
            }
        }
        return runtimeName
    }

    /**
     * Picks the payer or non-payer key for the variant and returns its config value.
     */
    fun getRuntimeString(experimentVariant: Int) : String {
        val isUserIsPayer = historicClient!!.userPayerStatus
        var runtimeString = ""

        when(experimentVariant) {
            1 -> {
                val runtimeKey = if(isUserIsPayer) "admon_payer_var_reward_set1" else "admon_non_payer_var_reward_set1"
                runtimeString = AdmonMediation.instance.admonConfig.getRuntime(runtimeKey)
            }
            2 -> {
                val runtimeKey = if(isUserIsPayer) "admon_payer_var_reward_set2" else "admon_non_payer_var_reward_set2"
                runtimeString = AdmonMediation.instance.admonConfig.getRuntime(runtimeKey)
            }
            3 -> {
                val runtimeKey = if(isUserIsPayer) "admon_payer_var_reward_set3" else "admon_non_payer_var_reward_set3"
                runtimeString = AdmonMediation.instance.admonConfig.getRuntime(runtimeKey)
            }
        }
        return runtimeString
    }

    /**
     * Averages the wallet balance over active days from look-back-days-ago midnight to yesterday's
     * midnight, then maps that average to a threshold index.
     */
    suspend fun getWalletBalanceImpsBucketNumber() : Int {
        val startTimeForDaysCalc = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(1)
        val startTime = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(w2eVariableRewardRuntimes!!.lookBackPeriodRuntime)

        val dauDays = historicClient!!.getDauDaysLastNDays(startTime, startTimeForDaysCalc)
        val walletBalancePerDauRuntime = w2eVariableRewardRuntimes!!.getwalletBalancePerDauBucketRuntime()

        // With no active days the average is 0.0, which avoids dividing by zero.
        val walletBalancePerDau = if(dauDays == 0) 0.0 else historicClient!!.getWalletBalanceSumLastNDays(startTime,startTimeForDaysCalc)/dauDays.toDouble()

        Logger.d("mediation log: w2eVariableReward: daydays in walletbalance = $dauDays")

        // Highest bucket whose threshold the average balance per active day reaches
        for(rangeIndex in walletBalancePerDauRuntime.size -1 downTo 0) {
            val currRange = walletBalancePerDauRuntime[rangeIndex]
            if(walletBalancePerDau >= currRange) {
                return rangeIndex
            }
        }
        return 0
    }

    /**
     * Until today's rewarded-video count reaches higherRewardFirst, the largest reward is
     * returned, or 0 if the list is empty; after that a weighted draw is made. The count query
     * runs twice, once for the log and once for the check.
     */
    suspend fun getRewardBasedOnProbability() : Int {
        Logger.d("mediation log: w2eVariableReward: total rv watched today = ${getTotalRvPlacementToday()}")

        if(getTotalRvPlacementToday() < w2eVariableRewardRuntimes!!.higherRewardFirst) {
            return rewardBucket.maxOrNull() ?: 0
        }

        val totalSum = probabilityBucket.sum()

        // Random.nextInt throws on a zero total; initialize only makes the feature eligible when
        // the weights add to 100.
        var randomInt = Random.nextInt(totalSum)

        var rangeStart = 0
        for(bucketIndex in rewardBucket.indices) {
            // With weights [50, 30, 20], a draw of 65 fails the first range, which ends at 50, and
            // falls in the second, [50, 80), so the second reward is returned.
            val rangeEnd = rangeStart + probabilityBucket[bucketIndex]
            if(randomInt < rangeEnd) {
                return rewardBucket[bucketIndex]
            }
            rangeStart = rangeEnd
        }
        return rewardBucket[rewardBucket.size-1]
    }

    /**
     * Counts impressions from local midnight today until now, taking the first value of the
     * returned pair.
     */
    suspend fun getTotalRvPlacementToday() : Int {
        val startTime = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(0)
        val endTime = MediationUtil.currentTimestamp
        return historicClient!!.getPlacementImpsLastNDays(3, -1,startTime,endTime).first
    }

    /**
     * Sends only when the current day's session count is exactly 1. Days played over the look-back
     * are reported as "days@period", and the average rewarded videos and wallet balance per played
     * day are 0.0 when no days were played.
     */
    suspend fun sendTrackingForFirstSessionOfDay(lookBackPeriod: Int) {
        val currentDaySessions = historicClient!!.getUserCurrDaySessionCount()
        if(currentDaySessions != 1) {
            return
        }

        Logger.d("mediation log: adsSdk: w2eVariableReward first session of the day sending the tracking")

        val lastDayMidnightTimestamp = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(1)
        val lookBackStartTimestamp = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(lookBackPeriod)

        val playerDays = historicClient!!.getDauDaysLastNDays(lookBackStartTimestamp, lastDayMidnightTimestamp)
        val watchedRv = historicClient!!.getPlacementImpsLastNDays(3, -1,lookBackStartTimestamp,lastDayMidnightTimestamp)
        val w2eAmountPerDay = if(playerDays == 0) 0.0 else historicClient!!.getWalletBalanceSumLastNDays( lookBackStartTimestamp, lastDayMidnightTimestamp) / playerDays.toDouble()
        val rvsPerDay =  if(playerDays == 0) 0.0 else  watchedRv.first / playerDays.toDouble()

        AdmonMediation.instance.admonConfig.trackCounter(
            "ad_tracking_max",
            "w2e_variable_reward",
            "eligibility",
            isFeatureEligible.toString(),
            "$playerDays@$lookBackPeriod",
            rvsPerDay.toString(),
            w2eAmountPerDay.toString()
        )
    }

    /**
     * Needs the runtimes object to exist, so initialize calls it only after creating one; the
     * variant is read again to name the runtime whose key and reason are reported.
     */
    fun sendTrackingForInvalidRuntime() {

        val key =  w2eVariableRewardRuntimes!!.getIssueCausingKey()
        Logger.d("mediation log: adsSdk: w2eVariableReward key = $key reason = ${w2eVariableRewardRuntimes!!.getInValidRuntimeReason()}")

        val experimentVariant = AdmonMediation.instance.admonConfig.getExperimentVariant("w2e_variable_reward")


        AdmonMediation.instance.admonConfig.trackCounter(
            "admon_error",
            "runtime_error",
            "w2e_variable_reward",
            getRuntimeName(experimentVariant),
            key,
            w2eVariableRewardRuntimes!!.getInValidRuntimeReason(),
            ""
        )
    }

    /**
     * Buckets are joined with "@", so rewards [10, 20, 50] are sent as "10@20@50".
     */
    fun sendTrackingForCashGranted(cashGrant: String) {
        AdmonMediation.instance.admonConfig.trackCounter(
            "ad_tracking_max",
            "w2e_variable_reward",
            "cash",
            rewardBucket.joinToString (
                separator = "@" ),
            probabilityBucket.joinToString (
                separator = "@" ),
            cashGrant,
            ""
        )
    }

    /**
     * Reads the calendar day from the feature controller's client rather than the stored one; the
     * resurface flag is true once that day reaches resurfacePopMinDiff. Any exception is logged,
     * not thrown.
     */
    fun sendDataToGame() {
        try {
            val userCalenderDay = AdmonMediation.instance.featureController.historicClient.calenderDayForUser
            val reSurPush = userCalenderDay >= w2eVariableRewardRuntimes!!.resurfacePopMinDiff
            val dataObj = buildJsonObject {
                put("w2efs", true)
                put("reSurP", JsonPrimitive(reSurPush))
            }
            val stringData = Json.encodeToString(dataObj)

            Logger.d("mediation log: adsSdk: w2eVariableReward: data sent from kotlin data = $stringData")

            AdmonMediation.instance.admonConfig.makeGameCall("mediationObj", "updateW2eVariableReward", stringData)

        } catch (ex: Exception) {
            AdmonMediation.instance.admonConfig.logException(ex)
        }
    }

    /**
     * Returns at once and does the work on a coroutine; an ineligible feature sends nothing.
     */
    fun sendUpdatedRewardToGameOnVideoStarted(screen : String) {
        CoroutineManager.launchDefault {

            try {
                if(!isFeatureEligible) {
                    return@launchDefault
                }
                var cashGrant = getRewardBasedOnProbability().toString()
                // The reward is drawn first, then replaced with an empty string when the screen is
                // not valid for the configured flows, so the game still receives a message.
                if(!AdmonMediation.instance.admonConfig.getIsScreenValidForW2eVariableGrant(screen, w2eVariableRewardRuntimes!!.flowsToRunFeatureRuntime)) {
                    cashGrant = ""
                }
                val dataObj = buildJsonObject {
                    put("rC", JsonPrimitive(cashGrant))
                }
                val stringData = Json.encodeToString(dataObj)
                Logger.d("mediation log: adsSdk: w2eVariableReward: sending coins data to js data  = $stringData")
                AdmonMediation.instance.admonConfig.makeGameCall("mediationObj", "updateW2eVariableReward", stringData)

            } catch (ex: Exception) {
                AdmonMediation.instance.admonConfig.logException(ex)
            }
        }
    }
}
