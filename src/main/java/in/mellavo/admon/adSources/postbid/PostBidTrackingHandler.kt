package `in`.mellavo.admon.adSources.postbid

import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager

/**
 * Sends the post-bid events ("load", "load_fail", "view", "click", "grant", "destroy", ...) under
 * "ad_tracking_pb", with the best cpm the other sources hold for the same placement beside the
 * post-bid values, so the two can be compared.
 */
class PostBidTrackingHandler(private val decisionMaker: MultiMediationDecisionMaker) {

    fun sendPostBidTracking(trackC: String, adFormat: Int, trackingData: Map<String, String>) {
        fun v(key: String) = trackingData[key] ?: ""
        val otherSourcesCpm = MediationUtil.toNonScientificString(decisionMaker.getMaxLoadedRevenueForGamePlacement(adFormat) * 1000)
        TrackingManager.instance.track(
            "ad_tracking_pb",
            MediationUtil.getTrackAdType(adFormat),
            trackC,
            if (trackingData.containsKey("requestTrackO")) v("requestTrackO") else v("network"),
            "${v("requestId")}@${v("sessionCount")}@${v("average_cpm")}@${v("current_used_cpm")}@$otherSourcesCpm",
            "${v("freshRequestTime")}@${v("retryRequestTime")}@${v("lastLoadTime")}@${v("toBeShownLoadTime")}@${v("adDisplayTime")}",
            "${v("networkPlacementID")}@${v("error")}@${v("requestReason")}@${v("requestTrackG")}"
        )
    }
}
