/*
 * Decides, from recent banner impression and click history, whether banners should be made
 * unclickable for a network or replaced by an alternate ad unit, and samples a fraction of
 * sessions for tracking events. initialize loads two remote config strings into the model, checks
 * eligibility, and only for eligible users computes the click-through rate and checks it against
 * per-network thresholds. The tracking fraction and sampled flag persist across sessions through
 * saveData and loadData; loadData must run before initialize for a saved flag to be reused instead
 * of re-rolled. The overlay and alternate-unit queries only read state that initialize has set.
 */
package `in`.mellavo.admon.mediation.max.feature.banner.confirmedClick

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager

import java.util.Locale

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ConfirmedClickController : FeatureInterface {
    private val confirmedClickModel: ConfirmedClickModel = ConfirmedClickModel()

    /**
     * Percentage, not a ratio: 3 clicks over 200 impressions gives 1.5.
     */
    private var clickThroughRate = 0.0
    private var impressionCount = 0
    /**
     * Set only in updateValues and never cleared afterwards; it turns on the alternate ad unit and
     * turns off the overlay.
     */
    private var thresholdExhausted = false
    private var initDone = false
    private var trackingFraction = 0.0
    /**
     * -1 means no saved or rolled sample yet, 1 means sampled in and 0 means sampled out.
     */
    private var trackingFlag = -1
    private var isFeatureEnabled = false

    override suspend fun initialize() {
        // initDone is set before loadRuntime, so a failed config load is not retried on a later
        // call.
        if (initDone) return
        Logger.d(TAG, "ConfirmedClick: initialize")
        initDone = true
        if (!loadRuntime()) return
        updateEligibility()
        if (isFeatureEnabled()) {
            updateValues()
        }
        // thresholdExhausted can only become true inside updateValues, so this event fires only
        // for eligible users.
        if (isAlternateAdUnitActive() && shouldFireTracking()) {
            val eventNameSuffix = confirmedClickModel.impsDay.joinToString("@") + "@" + confirmedClickModel.networkThreshold.entries.joinToString("@") { "${it.key}_${it.value}" }
            TrackingManager.instance.track("ad_tracking_max", "confirmed_click", "alt_adunit_init", clickThroughRate.toString(), impressionCount.toString(), eventNameSuffix, getAlternateAdUnit())
        }
    }

    override suspend fun updateEligibility() {
        Logger.d(TAG, "ConfirmedClick: updateEligibility")
        val sessionDayOffset = AdmonMediation.instance.applicationData.calendarDay
        // A minDiff of -1 disables the feature entirely; otherwise the session calendar day must
        // be at least minDiff.
        if (confirmedClickModel.minDiff == -1 || sessionDayOffset < confirmedClickModel.minDiff) {
            Logger.d(TAG, "ConfirmedClick: updateEligibility: min diff not satisfied")
            return
        }
        val impsDaysList = confirmedClickModel.impsDay
        // impsDay[0] is the impression minimum and impsDay[1] sets the window; the window start is
        // taken impsDay[1] - 1 days back and the end at local midnight today.
        if (impsDaysList.size < 2 || impsDaysList[1] < 1) return
        val startDayTimeStamp = MediationUtil.getDMinusNthDayMidnightTimestamp((impsDaysList[1] - 1).toLong())
        val endDayTimeStamp = MediationUtil.getLocalMidnightTimestamp()
        val historicalClient = AdmonMediation.instance.featureController.historicalClient
        val impressionCount = historicalClient.getImpsCountLastNDays(2, startDayTimeStamp, endDayTimeStamp)
        if (impressionCount < impsDaysList[0]) {
            Logger.d(TAG, "ConfirmedClick: updateEligibility: minimum banner impressions not met")
            return
        }
        isFeatureEnabled = true
        Logger.d(TAG, "ConfirmedClick: updateEligibility: feature enabled")
    }

    private suspend fun updateValues() {
        val impsDaysList = confirmedClickModel.impsDay
        if (impsDaysList.size < 2 || impsDaysList[1] < 1) return
        val startDayTimeStamp = MediationUtil.getDMinusNthDayMidnightTimestamp((impsDaysList[1] - 1).toLong())
        val endDayTimeStamp = MediationUtil.getLocalMidnightTimestamp()
        val historicalClient = AdmonMediation.instance.featureController.historicalClient
        val impressionCount = historicalClient.getImpsCountLastNDays(2, startDayTimeStamp, endDayTimeStamp)
        val clickCount = historicalClient.getClickCountLastNDays(2, startDayTimeStamp, endDayTimeStamp)
        this.impressionCount = impressionCount
        // Eligibility required at least impsDay[0] impressions, so the divisor is positive
        // whenever that minimum is positive.
        clickThroughRate = clickCount * 100.0 / impressionCount
        Logger.d(TAG, "ConfirmedClick: updateValues: imps - $impressionCount clicks - $clickCount")
        Logger.d(TAG, "ConfirmedClick: updateValues: ctr: $clickThroughRate")
        for ((networkName, networkThreshold) in confirmedClickModel.networkThreshold) {
            // The comparison is strict here, while isBannerOverlayActive uses >=; one network over
            // its limit is enough, so the loop stops at the first match.
            if (clickThroughRate > networkThreshold) {
                thresholdExhausted = true
                Logger.d(TAG, "ConfirmedClick: updateValues: threshold exhausted for $networkName - $networkThreshold")
                break
            }
        }
        // Re-roll the tracking sample only when there is no saved flag or the configured fraction changed
        if (trackingFlag == -1 || confirmedClickModel.trackingFraction != trackingFraction) {
            trackingFraction = confirmedClickModel.trackingFraction
            // An integer from 0 to 100 divided by 100 gives 0.00 to 1.00 in steps of 0.01; a
            // fraction of 0.25 passes for 26 of the 101 outcomes, and a fraction of 0 never
            // passes.
            val randomDouble = (0..100).random() / 100.0
            val toMigrate = trackingFraction > 0 && randomDouble <= trackingFraction
            Logger.d(TAG, "ConfirmedClick: updateEligibilityForTracking: updated flag - $toMigrate")
            trackingFlag = if (toMigrate) 1 else 0
        }
        if (shouldFireTracking()) {
            TrackingManager.instance.track("ad_tracking_max", "confirmed_click", "session_start", clickThroughRate.toString(), "", "banner", "")
        }
    }

    fun isFeatureEnabled(): Boolean {
        return isFeatureEnabled
    }

    fun isAlternateAdUnitActive(): Boolean {
        // The alternate unit needs both an exceeded threshold and a non-empty configured unit.
        return if (!thresholdExhausted) {
            false
        } else confirmedClickModel.alternateAdUnit.isNotEmpty()
    }

    /**
     * Only tracking state is persisted; the click-through rate and impression count are recomputed
     * each session.
     */
    fun saveData(): String {
        val obj = buildJsonObject {
            put("trackingFraction", JsonPrimitive(trackingFraction))
            put("trackingFlag", JsonPrimitive(trackingFlag))
        }
        return obj.toString()
    }

    fun loadData(data: String?) {
        // Null or invalid input keeps the current values; missing keys fall back to 0.0 and -1,
        // which forces a re-roll in updateValues.
        if (!MediationUtil.isValidString(data)) return
        val jsonObj = Json.parseToJsonElement(data ?: "").jsonObject
        trackingFraction = jsonObj["trackingFraction"]?.jsonPrimitive?.double ?: 0.0
        trackingFlag = jsonObj["trackingFlag"]?.jsonPrimitive?.int ?: -1
        Logger.d(TAG, "ConfirmedClick: last session data fraction - $trackingFraction flag - $trackingFlag")
    }

    fun shouldFireTracking(): Boolean {
        return trackingFlag == 1
    }

    override fun loadRuntime(): Boolean {
        Logger.d(TAG, "ConfirmedClick: loadRuntime")
        val firestoreRuntime = AdmonMediation.instance.admonConfig.getRuntime("admon_confirmed_click_set1")
        val firestoreRuntime2 = AdmonMediation.instance.admonConfig.getRuntime("admon_confirmed_click_set2")
        // Both config strings are required; they are joined with "##" so that the model can
        // receive them as one value.
        if (!MediationUtil.isValidString(firestoreRuntime) || !MediationUtil.isValidString(firestoreRuntime2)) return false
        val combinedString = "$firestoreRuntime##$firestoreRuntime2"
        return confirmedClickModel.loadRuntime(combinedString)
    }

    fun isBannerOverlayActive(networkName: String, adUnitId: String): Boolean {
        // The overlay and the alternate unit exclude each other, and a bannerUnClickable of 0
        // disables the overlay.
        if (isAlternateAdUnitActive()) return false
        if (confirmedClickModel.bannerUnClickable == 0) return false
        var networkNameAlias = ""
        val sanitizedNetworkName = MediationUtil.sanitizeData(networkName.lowercase(Locale.ROOT))
        for (key in MediationConstants.NETWORK_NAMES_ABBREVIATIONS.keys) {
            // Matching is by substring in either direction, and the first key in map iteration
            // order wins; an empty sanitized name matches the first key.
            if (key.contains(sanitizedNetworkName) || sanitizedNetworkName.contains(key)) {
                networkNameAlias = MediationConstants.NETWORK_NAMES_ABBREVIATIONS[key] ?: ""
                break
            }
        }
        if (networkNameAlias.isEmpty()) return false
        Logger.d(TAG, "ConfirmedClick: isBannerOverlayActive network name - $networkNameAlias")
        if (confirmedClickModel.networkThreshold.containsKey(networkNameAlias)) {
            val networkThreshold = confirmedClickModel.networkThreshold[networkNameAlias]
            // Inclusive comparison: a CTR equal to the network threshold already enables the
            // overlay.
            if (clickThroughRate >= (networkThreshold ?: 0.0)) {
                Logger.d(TAG, "ConfirmedClick: isBannerOverlayActive overlay enabled")

                if (shouldFireTracking()) {
                    val eventNameSuffix = confirmedClickModel.impsDay.joinToString("@") + "@" + confirmedClickModel.networkThreshold.entries.joinToString("@") { "${it.key}_${it.value}" }
                    TrackingManager.instance.track("ad_tracking_max", "confirmed_click", "bn_unclickable", clickThroughRate.toString(), impressionCount.toString(), eventNameSuffix, adUnitId)
                }

                return true
            }
        }
        return false
    }

    /**
     * Returns an empty string whenever the alternate unit is not active, so callers can test for
     * emptiness.
     */
    fun getAlternateAdUnit(): String {
        if (!isAlternateAdUnitActive()) return ""
        Logger.d(TAG, "ConfirmedClick: getAlternateAdUnit " + confirmedClickModel.alternateAdUnit)
        return confirmedClickModel.alternateAdUnit
    }

    companion object {
        private const val TAG = "Feature:"
    }
}
