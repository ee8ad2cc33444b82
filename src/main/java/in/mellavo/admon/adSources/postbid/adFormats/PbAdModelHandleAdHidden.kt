/*
 * Reports an ad close as a close tracking event and, for qualifying rewarded placements, also as a
 * grant event carrying the seconds on screen. It then notifies the callback and resets the loaded
 * ad state, including the display timestamp, before calling checkReloadRequired.
 */
package `in`.mellavo.admon.adSources.postbid.adFormats

import `in`.mellavo.admon.adSources.postbid.PostBidAds
import `in`.mellavo.admon.util.MediationUtil

/**
 * Handle ad hidden callback
 */
suspend fun PbAdModel.handleAdHidden(requestId: Int, networkAdUnitId: String, adUnitId: String) {
    val trackingValues = getCommonTrackingValues()
    trackingValues["requestId"] = requestId.toString()
    trackingValues["network"] = loadedNetwork
    trackingValues["networkPlacementID"] = networkAdUnitId

    PostBidAds.sendPostBidTracking("close", mediationAdType, trackingValues)

    // Report the reward grant for rewarded ads (type 1) at game placement 3, except the backfill unit
    val mediationAdUnit = decisionMaker.getAdUnitForAdUnitId(adUnitId)
    if (mediationAdUnit != null
        && mediationAdUnit.mediationAdType == 1
        && mediationAdUnit.gamePlacement == 3
        && mediationAdUnit.name != "RV_BACKFILL"
    ) {
        // This is the elapsed whole seconds since adDisplayTime, so 12500 ms gives 12, and a zero
        // timestamp sends an empty value. The same map is reused, so grant also carries the close
        // event's values.
        trackingValues["adDisplayTime"] = if (adDisplayTime == 0L) "" else {
            ((MediationUtil.getCurrentTimestampMs() - adDisplayTime) / 1000).toInt().toString()
        }
        PostBidAds.sendPostBidTracking("grant", mediationAdType, trackingValues)
    }

    postBidAdsCallback.onAdHidden(adUnitId, networkAdUnitId, requestId)

    loadedNetwork = ""
    loadedRevenue = 0.0
    loadedAdUnitDetails = null
    isAdShowCompleted = true
    sendingFreshRequest = true
    adDisplayTime = 0
    checkReloadRequired()
}
