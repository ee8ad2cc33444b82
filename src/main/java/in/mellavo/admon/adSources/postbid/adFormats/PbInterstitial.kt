/*
 * Runs the post-bid interstitial flow, passing format id 1 to PbAdModel, and is a no-op for load
 * and show unless the inherited isUserEligible and networkInitCompleted flags are both true.
 * sendRequestToNetworks sends one load request to every entry of networkObj, each with its own
 * price floor, tracks each send and counts the accepted ones in liveRequestCount. showRequest
 * later uses the inherited loadedNetwork to pick which network shows, stops the remaining live
 * requests first, then reports the view. getRuntimeString picks the runtime config string from the
 * "admon_postbid" experiment variant.
 */
package `in`.mellavo.admon.adSources.postbid.adFormats

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adSources.postbid.PostBidAds
import `in`.mellavo.admon.adSources.postbid.networks.PbNetworkModel
import `in`.mellavo.admon.adSources.postbid.PostBidConstants
import `in`.mellavo.admon.feature.historicalClient.HistoricalClient
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class PbInterstitial(
    postBidAdsCallback: PostBidAds.PostBidAdsCallback,
    historicClient: HistoricalClient,
    decisionMaker: MultiMediationDecisionMaker
) : PbAdModel(1, historicClient, postBidAdsCallback, decisionMaker) {

    init {
        Logger.d("PostBid:", "1: starting IT initialization")
    }

    override suspend fun initialize() {
        super.initialize()
    }

    override suspend fun sendRequestToNetworks() {
        if (!isUserEligible || !networkInitCompleted) return

        Logger.d("Mediation:", "1: sending request to networks")
        super.sendRequestToNetworks()
        var networkFloor: Double

        val commonTrackingValues = getCommonTrackingValues()
        commonTrackingValues["requestId"] = requestId.toString()
        commonTrackingValues["requestTrackG"] = requestTrackG
        commonTrackingValues["requestReason"] = requestReason
        for (key: String in networkObj.keys) {
            Logger.d("Mediation:", "1: sending request to $key")
            // The shared map is reused for every network, so this key is overwritten each pass,
            // for example "abc@am" for the "am" network.
            commonTrackingValues["requestTrackO"] =  "$requestTrackO@$key"
            // Reset from requestFloor on every pass so the multiplier never compounds across
            // networks; with requestFloor 0.5 and a multiplier of 1.2, "am" gets 0.6 and the next
            // network gets 0.5 again.
            networkFloor = requestFloor
            // runtimes must be non-null whenever an "am" key is present, otherwise the !! throws
            // out of the loop.
            if (key == "am") networkFloor *= runtimes!!.admobRequestFloorMultiplier
            PostBidAds.sendPostBidTracking(
                "request", 1,
                commonTrackingValues
            )
            val it = decisionMaker.getAdUnitForAdUnitName(PostBidConstants.PB_INTERSTITIAL_AD_UNIT_NAME)
            // The floor is reported scaled by 1000, so 0.6 is passed on as 600.0.
            AdmonMediation.instance.featureController.unifiedTracking.requestTracking(
                it,
                requestReason,
                MediationUtil.getNetworkNameForKey(key),
                MediationUtil.toNonScientificString(networkFloor * 1000)
            )
            // Only a request the network accepts counts toward liveRequestCount; a false return is
            // tracked as a load_fail tagged "sdk_not_initialized".
            if ((networkObj[key]!! as PbNetworkModel).sendInterLoadRequest(networkFloor, requestId)) {
                liveRequestCount++
            } else {
                commonTrackingValues["error"] = "sdk_not_initialized"
                commonTrackingValues["network"] = key
                PostBidAds.sendPostBidTracking(
                    "load_fail",
                    1,
                    commonTrackingValues
                )
                // Removing these keys keeps the failure fields off the request events that later
                // networks send with the same map.
                commonTrackingValues.remove("error")
                commonTrackingValues.remove("network")
            }
        }
    }

    override fun showRequest(): Boolean {
        if (!isUserEligible || !networkInitCompleted) return false
        var status = false
        try {
            if (loadedNetwork.isNotEmpty()) {
                Logger.d("PostBid:", " 1: sending show request to $loadedNetwork")
                // Other networks' pending loads are stopped only while some are still counted as
                // live.
                if (liveRequestCount > 0) terminateAllLiveRequests()
                status = (networkObj[loadedNetwork]!! as PbNetworkModel).sendInterShowRequest()
            }
            Logger.d("PostBid:", " 1: final inter show status returning to game $status")
            // A successful show marks the ad as not yet completed.
            if (status) isAdShowCompleted = false
            // View tracking and the ad unit reset run even when nothing was shown, because they
            // sit outside the status check.
            val adUnit = decisionMaker.getAdUnitForAdUnitId("pb_it_adUnit")
            if (adUnit!=null){
                AdmonMediation.instance.featureController.unifiedTracking.viewRequest(adUnit)
                // reset after view
                adUnit.loaded = false
                adUnit.revenue = 0.0
            }
            return status
        } catch (ex: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", ex)
            return false
        }
    }

    override fun getRuntimeString(): String {
        try {
            val experimentVariant =
                AdmonMediation.instance.admonConfig.getExperimentVariant("admon_postbid")

            // Variant 0 and any variant other than 1 or 2 both give an empty string, the latter by
            // falling through to the final return.
            when (experimentVariant) {
                0 -> { // experiment control
                    Logger.d("PostBid:", "1: experiment in control, Returning..")
                    return ""
                }
                1 -> {
                    return AdmonMediation.instance.admonConfig.getRuntime("admon_pb_it_var1")
                }
                2 -> {
                    return AdmonMediation.instance.admonConfig.getRuntime("admon_pb_it_var2")
                }
            }

        }catch (ex: Exception){
            Logger.e("MultiMediation:", "Exception occurred", ex)
        }
        return ""
    }

}
