/*
 * Sends latency tracking events for ad loads and load failures, but only after initialize has seen
 * a non-zero variant of the "admon_latency_api" experiment. Each result produces two trackLatency
 * calls under the event "ad_tracking_max_l" with the key "<trackAdType>@<waterfall name>": the
 * first carries timing data and the second per-network details.
 */
package `in`.mellavo.admon.feature.latencyTracking

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.mediation.max.MaxAdInfo
import `in`.mellavo.admon.mediation.max.MaxErrorInfo
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.tracking.TrackingManager

class LatencyTracking {


    private var featureEnabled: Boolean = false

    private val isFeatureEnabled: Boolean
        get() = featureEnabled

    fun initialize() {

        Logger.d("Feature:", "LatencyTracking: initialize")

        val variant = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_latency_api")

        // Variant 0 leaves the flag as it was, and nothing sets it back to false, so once enabled
        // it stays on.
        if (variant == 0) {
            return
        }

        featureEnabled = true
        Logger.d("Feature:", "LatencyTracking: feature enabled")
    }


    fun sendAdLoadFailedTracking(adUnit: AdUnit, adError: MaxErrorInfo) {

        if (!isFeatureEnabled) return
        val adType = adUnit.trackAdType
        // A missing waterfall name leaves the key ending in '@'; null fields below are likewise
        // sent as empty strings.
        val mAdKey = adType + "@" + if (adError.waterfallName != null) adError.waterfallName else ""

        // For failures the stage slot is empty and the loaded-latency slot is "-1".
        TrackingManager.instance.trackLatency(
            "ad_tracking_max_l", mAdKey,
            if (adError.waterfallTestName != null) adError.waterfallTestName else "",
            if (adError.waterfallLatency != null) adError.waterfallLatency else "",
            "", "-1", adUnit.adUnitId
        )

        TrackingManager.instance.trackLatency(
            "ad_tracking_max_l", mAdKey,
            if (adError.waterfallNetworkInfo != null) adError.waterfallNetworkInfo else "",
            "", "", "", adUnit.adUnitId
        )
    }

    fun sendAdLoadedTracking(adUnit: AdUnit, ad: MaxAdInfo) {

        if (!isFeatureEnabled) return

        val adType = adUnit.trackAdType
        val mAdKey = adType + "@" + ad.waterfallName
        // Joins network name and placement with '@', filling the stage slot that failures leave
        // empty.
        val stageName = ad.networkName + "@" + ad.networkPlacement

        TrackingManager.instance.trackLatency(
            "ad_tracking_max_l", mAdKey,
            if (ad.waterfallTestName != null) ad.waterfallTestName else "",
            if (ad.waterfallLatency != null) ad.waterfallLatency else "",
            stageName,
            if (ad.waterfallLoadedLatency != null) ad.waterfallLoadedLatency else "",
            ad.adUnitId
        )

        TrackingManager.instance.trackLatency(
            "ad_tracking_max_l", mAdKey,
            if (ad.waterfallNetworkResponses != null) ad.waterfallNetworkResponses else "",
            "", "", "", ad.adUnitId
        )
    }
}
