/*
 * Reports a failed ad display as a view_fail tracking event and forwards the failure to the
 * callback. It then clears the loaded ad state so that checkReloadRequired starts from a fresh
 * request.
 */
package `in`.mellavo.admon.adSources.postbid.adFormats

import `in`.mellavo.admon.adSources.postbid.PostBidAds
import `in`.mellavo.admon.util.MediationUtil

/**
 * Handle ad display failure
 */
suspend fun PbAdModel.handleAdDisplayFailed(requestId: Int, networkAdUnitId: String, adUnitId: String, errorMessage: String) {
    val trackingValues = getCommonTrackingValues()
    trackingValues["requestId"] = requestId.toString()
    trackingValues["network"] = loadedNetwork
    // Per-mille value: a loadedRevenue of 0.0025 gives 2.5 before the string conversion.
    trackingValues["current_used_cpm"] = MediationUtil.toNonScientificString(loadedRevenue * 1000)
    trackingValues["networkPlacementID"] = networkAdUnitId

    PostBidAds.sendPostBidTracking("view_fail", mediationAdType, trackingValues)
    postBidAdsCallback.onAdDisplayFailed(adUnitId, networkAdUnitId, requestId, errorMessage)

    loadedNetwork = ""
    loadedRevenue = 0.0
    loadedAdUnitDetails = null
    isAdShowCompleted = true
    sendingFreshRequest = true
    checkReloadRequired()
}
