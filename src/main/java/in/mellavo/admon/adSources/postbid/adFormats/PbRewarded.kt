/*
 * Runs the post-bid rewarded flow, passing format id 3 to PbAdModel, and follows the same gates as
 * the other formats: nothing loads or shows unless isUserEligible and networkInitCompleted are
 * true. Loading fans out to every network in networkObj with a per-network floor and tracks each
 * attempt. It adds to liveRequestCount for each network that accepts. Showing uses loadedNetwork,
 * always stops outstanding requests first, then records the view and clears the ad unit's loaded
 * flag and revenue. The runtime string comes from the "admon_postbid" experiment variant.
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

class PbRewarded(
    postBidAdsCallback: PostBidAds.PostBidAdsCallback,
    historicClient: HistoricalClient,
    decisionMaker: MultiMediationDecisionMaker
) : PbAdModel(3, historicClient, postBidAdsCallback, decisionMaker) {
    init {
        Logger.d("PostBid:", "3: starting RV initialization")
    }

    override suspend fun initialize() {
        // Adds nothing to the inherited initialization.
        super.initialize()


    }

    override suspend fun sendRequestToNetworks() {
        if (!isUserEligible || !networkInitCompleted) return

        Logger.d("PostBid:", "3: sending request to networks")
        super.sendRequestToNetworks()
        var networkFloor: Double

        val commonTrackingValues = getCommonTrackingValues()
        commonTrackingValues["requestId"] = requestId.toString()
        commonTrackingValues["requestTrackG"] = requestTrackG
        commonTrackingValues["requestReason"] = requestReason
        for (key: String in networkObj.keys) {
            Logger.d("PostBid:", "3: sending request to $key")
            // Taken fresh from requestFloor for each network so the "am" multiplier applies only
            // to that key; with requestFloor 0.5 and a multiplier of 2, "am" gets 1.0 and the
            // others keep 0.5.
            networkFloor = requestFloor
            // Needs runtimes to be set, since the !! throws if it is null when an "am" key exists.
            if (key == "am") networkFloor *= runtimes!!.admobRequestFloorMultiplier
            // The key suffix is rewritten on each pass because one map is shared across all
            // networks.
            commonTrackingValues["requestTrackO"] = "$requestTrackO@$key"
            PostBidAds.sendPostBidTracking(
                "request", 3,
                commonTrackingValues
            )
            val it = decisionMaker.getAdUnitForAdUnitName(PostBidConstants.PB_REWARDED_AD_UNIT_NAME)
            // The floor goes out multiplied by 1000, so 1.0 is tracked as 1000.0.
            AdmonMediation.instance.featureController.unifiedTracking.requestTracking(
                it,requestReason,
                MediationUtil.getNetworkNameForKey(key),
                MediationUtil.toNonScientificString(1000 * networkFloor)
            )
            // A rejected load is not counted as live and is instead tracked as a load_fail with
            // "sdk_not_initialized".
            if ((networkObj[key]!! as PbNetworkModel).sendRewardedLoadRequest(networkFloor, requestId)) {
                liveRequestCount++
            } else {
                commonTrackingValues["error"] = "sdk_not_initialized"
                commonTrackingValues["network"] = key
                PostBidAds.sendPostBidTracking(
                    "load_fail",
                    3,
                    commonTrackingValues
                )
                // These keys are dropped again so the shared map does not carry a stale error into
                // later requests.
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
                Logger.d("PostBid:", "3: sending rewarded show request to $loadedNetwork")
                // Unlike the interstitial path, termination is called without checking
                // liveRequestCount.
                terminateAllLiveRequests()
                status = (networkObj[loadedNetwork]!! as PbNetworkModel).sendRewardedShowRequest()
            }
            Logger.d("PostBid:", "3: final rewarded show status returning to game $status")
            // On a successful show the inherited completion flag is cleared.
            if (status) isAdShowCompleted = false
            // The view is reported and the unit reset whenever the unit exists, whatever status
            // holds.
            val adUnit = decisionMaker.getAdUnitForAdUnitId("pb_rv_adUnit")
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
            // Only variants 1 and 2 pick a runtime key; every other value ends at the empty
            // string.
            when (experimentVariant) {
                0 -> { // experiment control
                    Logger.d("PostBid:", "3: experiment in control, Returning..")
                    return ""
                }
                1 -> {
                    return AdmonMediation.instance.admonConfig.getRuntime("admon_pb_rv_var1")
                }
                2 -> {
                    return AdmonMediation.instance.admonConfig.getRuntime("admon_pb_rv_var2")
                }
            }
        }catch (ex: Exception){
            Logger.e("MultiMediation:", "Exception occurred", ex)
        }

        return ""
    }
}
