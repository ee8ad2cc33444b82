/*
 * Works out, for paying users, how many rewarded-video caps to use this session, plus how many
 * extra caps and what extra reward to add. Each value is picked by which days-since-purchase
 * bucket the user falls in and, optionally, by a payer score fetched from the server. initialize
 * loads the runtime for the user's experiment variant and checks eligibility. Ineligible users
 * only get control-group tracking. Eligible users get session values, a possible score request and
 * a sampling flag. calculateValues runs only once three gates pass (feature on, ad-surfacing
 * status settled, values computed). It then tracks the chosen caps and passes them to the
 * application as JSON.
 */
package `in`.mellavo.admon.feature.video.rvCoolDownPayers

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.DownloadManager
import `in`.mellavo.admon.util.DownloadManagerCallback
import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * One instance holds all per-session state. calculateValues is public so an outside caller can
 * trigger it again once the ad-surfacing callback arrives.
 */
class RVCoolDownPayers : FeatureInterface {

    /**
     * Set to true only in updateEligibility and never reset here, so once enabled it stays enabled
     * for this instance.
     */
    private var isFeatureEnabled = false
    /**
     * Holds the bucket boundaries and the per-bucket arrays (caps, thresholds, extras), all
     * indexed by the bucket from getPurchaseDiffDaysBucket.
     */
    private val rvCoolDownPayersRuntime = RVCoolDownPayersRuntime()

    /**
     * Becomes true through setDsValuesComputed once the score step has finished, been skipped or
     * failed; until then calculateValues returns early.
     */
    private var valuesComputed: Boolean = false
    /**
     * When this is true, calculateValues also waits for adSurfacingStatusReceived.
     */
    private var adSurfacingFeatureEnabled = false
    private var adSurfacingStatusReceived = false


    // final values
    private var incrementCapsUsed = 0
    /**
     * Stays 0 when the runtime's additionalCapSwitch is not 1.
     */
    private var additionalCapsUsed = 0
    private var additionalRewardUsed = 0



    /**
     * Asks the server for the payer score and stores it as the current prediction, but only if the
     * model's "lu" date is not older than the last purchase. Every outcome, success or any
     * failure, ends in setDsValuesComputed, so caps are always computed afterwards.
     */
    private fun getDsModelScore() {


        val secretKey = AdmonMediation.instance.admonConfig.userHashParams()
        val gameId = AdmonMediation.instance.admonConfig.gameId()
        val clientId = AdmonMediation.instance.applicationData.clientId

        val syncId = AdmonMediation.instance.admonConfig.syncId()



        // Test mode sends the request to the staging endpoint instead.
        var baseURL = PROD_URL
        if (AdmonMediation.instance.admonConfig.testMode()) {
            baseURL = STAGING_URL
        }

        val params = mutableMapOf<String, String>()
        params["gid"] = gameId.toString()
        params["env"] = MediationUtil.getEnvString()
        params["cli"] = clientId.toString()
        params["syncId"] = syncId


        DownloadManager.sendRequest(
            url = baseURL,
            controller = "payerScore",
            action = "get",
            data = params,
            userHashParams = secretKey,
            callback = object : DownloadManagerCallback {
                override fun onFailure(reason: String?) {
                    Logger.w(
                        "Feature:",
                        "RVCoolDownPayers: Config failed to download. Reason - " + reason
                    )

                    // The missing-data event is tracked only for users whose sampled flag is 1
                    // (see updateEligibilityForTracking).
                    if (AdmonMediation.instance.mediation.mediationData.rvCoolDownPayersTrackingFlag == 1) {
                        AdmonMediation.instance.mediation.trackAd(
                            "admon_payer_RV_cooldown",
                            "",
                            "data_absent",
                            "",
                            "Previous session data not found",
                            ""
                        )
                    }

                    // After a failure the stored prediction is left as it was. Once -1.0, it makes
                    // calculateValues fall back to the base cap.
                    setDsValuesComputed()
                }

                override fun onSuccess(data: String) {
                    Logger.d("Feature:", "RVCoolDownPayers: fetchRuntime: downloaded data $data")

                    // attempt to check if downloaded data is valid
                    if (!MediationUtil.isValidString(data)) {
                        onFailure("")
                        return
                    }

                    // The jsonObject accessor throws when the root is not an object, so the catch
                    // turns both bad JSON and non-object roots into a failure.
                    val jsonObject = try {
                        Json.parseToJsonElement(data).jsonObject
                    } catch (e: Exception) {
                        onFailure("")
                        return
                    }
                    val validJsonObject = MediationUtil.isValidJSONObject(jsonObject)

                    // The envelope must echo the controller and action that were sent, report
                    // success and carry a "d" object; anything else counts as a failure.
                    if (!validJsonObject
                        || jsonObject["c"]?.jsonPrimitive?.contentOrNull != "payerScore"
                        || jsonObject["a"]?.jsonPrimitive?.contentOrNull != "get"
                        || jsonObject["s"]?.jsonPrimitive?.booleanOrNull != true
                        || jsonObject["d"]?.jsonObject == null
                    ) {
                        Logger.w(
                            "Feature:",
                            "RVCoolDownPayers: Downloaded config is invalid $jsonObject"
                        )
                        onFailure("")
                        return
                    }

                    Logger.d(
                        "Feature:",
                        "RVCoolDownPayers: fetchRuntime: config is successfully downloaded $jsonObject"
                    )


                    val downloadedData = jsonObject["d"]?.jsonObject ?: buildJsonObject {}

                    // -----------------------
                    // check to load data here
                    // -----------------------
                    val mData = downloadedData["m"]?.jsonPrimitive?.contentOrNull ?: ""

                    // attempt to check if downloaded data is valid
                    if (!MediationUtil.isValidString(mData)) {
                        onFailure("")
                        return
                    }

                    val mJsonObject = try {
                        Json.parseToJsonElement(mData).jsonObject
                    } catch (e: Exception) {
                        onFailure("")
                        return
                    }
                    val mValidJsonObject = MediationUtil.isValidJSONObject(mJsonObject)

                    // The model must have a non-empty "id" and a numeric "sc"; because of this
                    // check the -1.0 fallback further down is never reached.
                    if (!mValidJsonObject || !MediationUtil.isValidString(mJsonObject["id"]?.jsonPrimitive?.contentOrNull)
                        || mJsonObject["sc"]?.jsonPrimitive?.doubleOrNull == null
                    ) {
                        onFailure("")
                        return
                    }

                    // check if model is upto date, then set the prediction
                    if (mJsonObject["lu"]?.jsonPrimitive?.longOrNull != null) {
                        // Both sides are turned into midnight timestamps, so only the calendar day
                        // counts: an "lu" on the same day as lastPurchaseDay or later accepts the
                        // score, and an earlier one keeps the old prediction.
                        if (MediationUtil.getMidnightTimestamp(AdmonMediation.instance.applicationData.lastPurchaseDay.toLong()) <= MediationUtil.getMidnightTimestamp(
                                mJsonObject["lu"]?.jsonPrimitive?.longOrNull ?: 0L
                            )
                        ) {
                            AdmonMediation.instance.mediation.mediationData.dsModelCurrentPayerPrediction =
                                mJsonObject["sc"]?.jsonPrimitive?.doubleOrNull ?: -1.0
                        }
                    }

                    setDsValuesComputed()

                }


            }

        )


    }

    /**
     * Returns the index of the first bucket whose upper boundary (the next array entry) is at
     * least lastPurchaseDay, or the last index if none is. Example with boundaries [0,7,14,30]: 10
     * gives 1 (10 <= 14), 40 gives 3. A single boundary gives 0, and an empty array gives -1,
     * which calculateValues rejects.
     */
    private fun getPurchaseDiffDaysBucket(): Int {

        val purchaseDiffDaysBucket = rvCoolDownPayersRuntime.purchaseDiffDays

        val lastPurchaseDay = AdmonMediation.instance.applicationData.lastPurchaseDay

        var retVal = -1
        for (i in 0 until purchaseDiffDaysBucket.size - 1) {
            if (lastPurchaseDay <= purchaseDiffDaysBucket[i + 1]) {
                retVal = i
                break
            }
        }

        if (retVal == -1) {
            retVal = purchaseDiffDaysBucket.size - 1
        }

        return retVal
    }


    /**
     * For payers outside the feature, reports the server's score without changing any caps.
     * Non-payers and users without a tracking id send nothing. Users with lastPurchaseDay of 3 or
     * less get "-1" at once, with no request.
     */
    private fun sendControlGroupTracking() {

        if (!AdmonMediation.instance.applicationData.payerStatus
            || !MediationUtil.isValidString(AdmonMediation.instance.admonConfig.trackingId())
        ) {
            return
        }

        val lastPurchaseDay = AdmonMediation.instance.applicationData.lastPurchaseDay

        if (lastPurchaseDay <= 3) {
            sendDefaultTracking("-1")
            return
        }

        val secretKey = AdmonMediation.instance.admonConfig.userHashParams()
        val gameId = AdmonMediation.instance.admonConfig.gameId()
        val clientId = AdmonMediation.instance.applicationData.clientId

        val syncId = AdmonMediation.instance.admonConfig.syncId()



        var baseURL = PROD_URL
        if (AdmonMediation.instance.admonConfig.testMode()) {
            baseURL = STAGING_URL
        }

        val params = mutableMapOf<String, String>()
        params["gid"] = gameId.toString()
        params["env"] = MediationUtil.getEnvString()
        params["cli"] = clientId.toString()
        params["syncId"] = syncId


        DownloadManager.sendRequest(
            url = baseURL,
            controller = "payerScore",
            action = "get",
            data = params,
            userHashParams = secretKey,
            callback = object : DownloadManagerCallback {
                override fun onFailure(reason: String?) {
                    // Every failure, including the validation failures that onSuccess routes here,
                    // tracks "-1" as the score.
                    sendDefaultTracking("-1")
                }

                override fun onSuccess(data: String) {
                    Logger.d("Feature:", "RVCoolDownPayers: fetchRuntime: downloaded data $data")

                    // attempt to check if downloaded data is valid
                    if (!MediationUtil.isValidString(data)) {
                        onFailure("")
                        return
                    }

                    val jsonObject = try {
                        Json.parseToJsonElement(data).jsonObject
                    } catch (e: Exception) {
                        onFailure("")
                        return
                    }
                    val validJsonObject = MediationUtil.isValidJSONObject(jsonObject)

                    if (!validJsonObject
                        || jsonObject["c"]?.jsonPrimitive?.contentOrNull != "payerScore"
                        || jsonObject["a"]?.jsonPrimitive?.contentOrNull != "get"
                        || jsonObject["s"]?.jsonPrimitive?.booleanOrNull != true
                        || jsonObject["d"]?.jsonObject == null
                    ) {
                        Logger.w(
                            "Feature:",
                            "RVCoolDownPayers: Downloaded config is invalid $jsonObject"
                        )
                        onFailure("")
                        return
                    }

                    Logger.d(
                        "Feature:",
                        "RVCoolDownPayers: fetchRuntime: config is successfully downloaded $jsonObject"
                    )

                    val downloadedData = jsonObject["d"]?.jsonObject ?: buildJsonObject {}

                    // -----------------------
                    // check to load data here
                    // -----------------------
                    val mData = downloadedData["m"]?.jsonPrimitive?.contentOrNull ?: ""

                    // attempt to check if downloaded data is valid
                    if (!MediationUtil.isValidString(mData)) {
                        onFailure("")
                        return
                    }

                    val mJsonObject = try {
                        Json.parseToJsonElement(mData).jsonObject
                    } catch (e: Exception) {
                        onFailure("")
                        return
                    }
                    val mValidJsonObject = MediationUtil.isValidJSONObject(mJsonObject)

                    if (!mValidJsonObject || !MediationUtil.isValidString(mJsonObject["id"]?.jsonPrimitive?.contentOrNull)
                        || mJsonObject["sc"]?.jsonPrimitive?.doubleOrNull == null
                    ) {
                        onFailure("")
                        return
                    }

                    // The score is tracked in Double's text form, for example "0.42".
                    sendDefaultTracking((mJsonObject["sc"]?.jsonPrimitive?.doubleOrNull ?: -1.0).toString())
                }
            }

        )
    }

    /**
     * Passes the three final values to the application as a JSON string such as
     * {"incrementCapsUsed":5,"additionalCapsUsed":2,"additionalRewardUsed":50}. If no listener is
     * registered nothing is sent, and any exception is only logged.
     */
    private fun sendDataToApplication() {
        Logger.d(
            "Feature:",
            "RVCoolDownPayers: sendDataToApplication" + " incrementCapsUsed - $incrementCapsUsed additionalCapsUsed - $additionalCapsUsed additionalRewardUsed - $additionalRewardUsed"
        )

        try {

            val rvCoolDownPayersData = buildJsonObject {
                put("incrementCapsUsed", incrementCapsUsed)
                put("additionalCapsUsed", additionalCapsUsed)
                put("additionalRewardUsed", additionalRewardUsed)
            }
            AdmonMediation.instance.featureListeners?.rvCoolDownPayersData(
                rvCoolDownPayersData.toString()
            )
        } catch (e: Exception) {
            Logger.e("Feature:", "Could not send RV CoolDown Payers data to application", e)
        }

    }

    /**
     * The third field reads calendarDay@lastPurchaseDay, for example "12@5"; the last three fields
     * are empty.
     */
    private fun sendDefaultTracking(score: String) {

        AdmonMediation.instance.mediation.trackAd(
            "admon_payer_RV_cooldown",
            score,
            "${AdmonMediation.instance.applicationData.calendarDay}@${AdmonMediation.instance.applicationData.lastPurchaseDay}",
            "",
            "",
            ""
        )

    }

    /**
     * Has to be the last step on every score path; calculateValues may still return early if the
     * ad-surfacing status has not arrived, and will run when called again.
     */
    private fun setDsValuesComputed() {
        valuesComputed = true

        calculateValues()
    }

    /**
     * Draws the per-user sampling flag again only when it is unset (-1) or the runtime's failure
     * sampling rate has changed since the last draw, so the same rate keeps the same flag.
     */
    private fun updateEligibilityForTracking() {

        val samplingRateFraction = rvCoolDownPayersRuntime.failureSamplingRate

        Logger.d(
            "Feature:",
            "RVCoolDownPayers: updateEligibilityForTracking: flag - " + AdmonMediation.instance.mediation.mediationData.rvCoolDownPayersTrackingFlag
        )
        if (AdmonMediation.instance.mediation.mediationData.rvCoolDownPayersTrackingFlag == -1
            || samplingRateFraction != AdmonMediation.instance.mediation.mediationData.rvCoolDownPayersTrackingFraction
        ) {

            AdmonMediation.instance.mediation.mediationData.rvCoolDownPayersTrackingFraction =
                samplingRateFraction

            var flag = 0

            // The inclusive range gives 101 values from 0.00 to 1.00. With a rate of 0.25, draws 0
            // to 25 qualify (26 of 101); a rate of 0 never qualifies and a rate of 1.0 always
            // does.
            val randomNumber = (0..100).random().toDouble() / 100
            if (samplingRateFraction > 0.0 && randomNumber <= samplingRateFraction) {
                flag = 1
            }

            Logger.d(
                "Feature:",
                "RVCoolDownPayers: updateEligibilityForTracking: updated flag - " + (flag == 1)
            )
            AdmonMediation.instance.mediation.mediationData.rvCoolDownPayersTrackingFlag = flag
        }


    }


    /**
     * Chooses how the session's prediction is obtained and always ends by marking values computed,
     * either directly or through getDsModelScore.
     */
    private fun updateSessionValues() {

        // 0.0 is treated as "never set" and replaced with the -1.0 marker, which calculateValues
        // checks.
        if (AdmonMediation.instance.mediation.mediationData.dsModelFirstPayerPrediction == 0.0) AdmonMediation.instance.mediation.mediationData.dsModelFirstPayerPrediction =
            -1.0

        if (AdmonMediation.instance.mediation.mediationData.dsModelCurrentPayerPrediction == 0.0) AdmonMediation.instance.mediation.mediationData.dsModelCurrentPayerPrediction =
            -1.0

        // Outside test mode, a purchase 3 or fewer days back skips the score entirely and forces
        // the base cap.
        if (!AdmonMediation.instance.admonConfig.testMode() && AdmonMediation.instance.applicationData.lastPurchaseDay <= 3) {
            AdmonMediation.instance.mediation.mediationData.dsModelCurrentPayerPrediction = -1.0
            setDsValuesComputed()
            return
        }

        // With the model switched off no request is made; calculateValues will also choose the
        // base cap.
        if (rvCoolDownPayersRuntime.dSModelSwitch == 0) {
            setDsValuesComputed()
            return
        }


        getDsModelScore()
    }


    /**
     * The gates are checked in order: the feature is enabled, ad surfacing is either off or has
     * reported back, and the session values are computed. Any early return leaves the previous
     * caps untouched.
     */
    fun calculateValues() {
        if (!isFeatureEnabled) {
            return
        }

        if (adSurfacingFeatureEnabled && !adSurfacingStatusReceived) {
            // wait for callback to be received
            return
        }

        if (!valuesComputed) {
            return
        }

        var isDsEnabled = false

        val dsModelCurrentPayerPrediction =
            AdmonMediation.instance.mediation.mediationData.dsModelCurrentPayerPrediction

        // The first prediction is filled only while it still holds -1.0, so it keeps the first
        // real score seen and later scores do not overwrite it.
        if (AdmonMediation.instance.mediation.mediationData.dsModelFirstPayerPrediction == -1.0) AdmonMediation.instance.mediation.mediationData.dsModelFirstPayerPrediction =
            dsModelCurrentPayerPrediction

        val purchaseDiffDaysBucket = getPurchaseDiffDaysBucket()

        // Only the base-cap array is bounds-checked against the bucket; the other per-bucket
        // arrays are read with the same index.
        if (purchaseDiffDaysBucket < 0 || purchaseDiffDaysBucket >= rvCoolDownPayersRuntime.baseRVCaps.size) {
            return
        }

        val baseRvCap = rvCoolDownPayersRuntime.baseRVCaps[purchaseDiffDaysBucket]
        val dsRvCap = rvCoolDownPayersRuntime.dSRVCaps[purchaseDiffDaysBucket]
        val dsThreshold = rvCoolDownPayersRuntime.dSModelThreshold[purchaseDiffDaysBucket]

        // not eligible for ds set the base cap
        if (dsModelCurrentPayerPrediction == -1.0 || dsModelCurrentPayerPrediction >= dsThreshold || rvCoolDownPayersRuntime.dSModelSwitch == 0) {
            incrementCapsUsed = baseRvCap
            isDsEnabled = false
        } else {
            // update rv cap with increment cap
            incrementCapsUsed =
                if (dsRvCap > baseRvCap) dsRvCap else baseRvCap // take max of both caps
            isDsEnabled = incrementCapsUsed == dsRvCap
        }

        // additional caps and reward

        val additionalCapsBucket =
            rvCoolDownPayersRuntime.additionalCapsCount[purchaseDiffDaysBucket]
        val additionalCapsRewardBucket =
            rvCoolDownPayersRuntime.additionalCapsReward[purchaseDiffDaysBucket]

        // Both extras come from the same bucket and are zeroed together when the switch is not 1.
        if (rvCoolDownPayersRuntime.additionalCapSwitch == 1) {
            additionalCapsUsed = additionalCapsBucket
            additionalRewardUsed = additionalCapsRewardBucket
        } else {
            additionalCapsUsed = 0
            additionalRewardUsed = 0
        }

        val param1 =
            "${AdmonMediation.instance.mediation.mediationData.dsModelFirstPayerPrediction}@$dsModelCurrentPayerPrediction@${if (isDsEnabled) 1 else 0}"

        val param2 =
            "${AdmonMediation.instance.applicationData.calendarDay}@${AdmonMediation.instance.applicationData.lastPurchaseDay}"

        val param3 =
            "${AdmonMediation.instance.applicationData.prevSessionRVCapHit}@${AdmonMediation.instance.applicationData.prevSessionRVWatched}"

        val param4 = AdmonMediation.instance.applicationData.prevSessionCoinGranted.toString()

        // Reads videoLimit@incrementCapsUsed@additionalCapsUsed, so the configured limit is
        // tracked next to the caps chosen here.
        val param5 = "${AdmonMediation.instance.admonConfig.getVideoLimit()}@$incrementCapsUsed@$additionalCapsUsed"

        AdmonMediation.instance.mediation.trackAd(
            "admon_payer_RV_cooldown",
            param1,
            param2,
            param3,
            param4,
            param5
        )

        // The application hears about the values only after the tracking event has been sent.
        sendDataToApplication()

    }

    /**
     * Order matters: the runtime must load before eligibility is checked, and eligibility before
     * session values are set. A failed load or an ineligible user falls back to control-group
     * tracking only.
     */
    override suspend fun initialize() {
        Logger.d("Feature:", "RVCoolDownPayers: initialize")


        val isLoaded = loadRuntime()

        if (!isLoaded) {
            sendControlGroupTracking()
            return
        }

        // feature data is loaded now update eligibility and evaluate
        updateEligibility()

        if (!isFeatureEnabled()) {
            sendControlGroupTracking()
        } else {
            updateSessionValues()
            updateEligibilityForTracking()
        }


    }

    fun isFeatureEnabled(): Boolean {
        return isFeatureEnabled
    }

    /**
     * Both variant runtimes must be non-empty. Variant 1 uses the first and variant 2 the second;
     * any other variant clears the string before it is passed on, so the runtime loader's result
     * decides what happens.
     */
    override fun loadRuntime(): Boolean {
        var runtime1 = AdmonMediation.instance.admonConfig.getRuntime("admon_payer_rv_cooldown_var1")
        val runtime2 = AdmonMediation.instance.admonConfig.getRuntime("admon_payer_rv_cooldown_var2")

        if (MediationUtil.isValidString(runtime1) && MediationUtil.isValidString(runtime2)) {
            when (AdmonMediation.instance.admonConfig.getExperimentVariant("admon_payer_rv_cooldown")) {
                // variant 1 keeps the first runtime
                1 -> {}
                2 -> runtime1 = runtime2
                else -> {
                    runtime1 = ""
                }
            }

            val ret = rvCoolDownPayersRuntime.loadRuntime(runtime1)

            // Reports the load result together with the raw string and the parsed runtime state.
            FeatureHealth.checkRuntime(
                "RVPayerCoolDown",
                ret,
                runtime1,
                rvCoolDownPayersRuntime.toString()
            )

            return ret
        }

        return false
    }

    /**
     * Opens the ad-surfacing gate in calculateValues; it does not call calculateValues itself.
     */
    fun updateAdSurfacingCallbackReceived() {
        adSurfacingStatusReceived = true
    }

    /**
     * Closes the ad-surfacing gate when true, until updateAdSurfacingCallbackReceived is called.
     */
    fun updateAdSurfacingVideoFeatureStatus(adSurfacingFeatureEnabled: Boolean) {
        this.adSurfacingFeatureEnabled = adSurfacingFeatureEnabled
    }

    /**
     * Both checks always run so every failed reason is recorded. Reasons and values are joined
     * with "@", for example "calendar_day@payer_flag@" with "2@false@". Failing leaves
     * isFeatureEnabled unchanged rather than setting it to false.
     */
    override suspend fun updateEligibility() {
        Logger.d("Feature:", "RVCoolDownPayers: updateEligibility")

        var enableFeature = true
        val failedCallBack = StringBuilder()
        val failedParam = StringBuilder()

        if (!FeatureUtil.isUserCalendarDayEligible(rvCoolDownPayersRuntime.minDaysFromInstall)) {
            failedCallBack.append("calendar_day@")
            failedParam.append(AdmonMediation.instance.applicationData.calendarDay)
            failedParam.append("@")
            enableFeature = false
        }

        if (!AdmonMediation.instance.applicationData.payerStatus) {
            failedCallBack.append("payer_flag@")
            failedParam.append(AdmonMediation.instance.applicationData.payerStatus)
            failedParam.append("@")
            enableFeature = false
        }


        FeatureHealth.checkEligibility(
            "RVPayerCoolDown",
            enableFeature,
            failedCallBack.toString(),
            failedParam.toString()
        )

        if (enableFeature) {
            isFeatureEnabled = true
            Logger.d("Feature:", "RVCoolDownPayers: feature enabled")
        }


    }

    /**
     * Both endpoints are mutable, and each request picks one through testMode at the moment it is
     * sent.
     */
    companion object {
        /** The admon service (cooldown data); settings, so tests and runs can point them at a local stand-in. */
        var PROD_URL = "https://prod.admon-service.example/admon/rest"
        var STAGING_URL = "https://staging.admon-service.example/admon/rest"
    }
}
