/*
 * Routes ad events for the custom-adapter external flow to per-ad-type listener singletons, which
 * are interstitial, banner or rewarded. Most methods first check flags on
 * CustomAdapterController.instance: a global flag saying whether any external flow runs for the
 * user, then a flag for the ad type. The matching listener is called only when these flags allow
 * it. The class also keeps the last network shown for each ad type as a string, set, read and
 * cleared by ad type code, with empty meaning none. startExternalWaterFall also needs the custom
 * adapter config to be loaded before it sets up the network managers, sends tracking and starts
 * each enabled waterfall.
 */
package `in`.mellavo.admon.feature.customAdapter.networks

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.customAdapter.CustomAdapterController
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterBannerAdListener
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterInterstitialAdListener
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterRewardedAdListener
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager

// Ad types: 1 = interstitial, 2 = banner, 3 = rewarded
class ExternalCustomAdapterController private constructor(){
    /**
     * These three fields are shared by every caller of the singleton; an empty string means no
     * network is recorded for that ad type.
     */
    private var networkShownForInterstitial: String = ""
    private var networkShownForRewarded: String = ""
    private var networkShownForBanner: String = ""

    /**
     * An ad type code outside 1 to 3 matches no branch, so the call changes no field and raises no
     * error.
     */
    fun setNetworkShown(adType: Int, network: String) {
        when(adType) {
            1 -> {
                networkShownForInterstitial = network
            }

            2 -> {
                networkShownForBanner = network
            }

            3 -> {
                networkShownForRewarded = network
            }
        }
    }

    fun resetNetworkShown(adType: Int) {
        when(adType) {
            1 -> {
                networkShownForInterstitial = ""
            }

            2 -> {
                networkShownForBanner = ""
            }

            3 -> {
                networkShownForRewarded = ""
            }
        }
    }

    /**
     * Unknown ad type codes return an empty string, the same value as a cleared or never-set type.
     */
    fun getNetworkShown(adType: Int): String {
        return when(adType) {
            1 -> networkShownForInterstitial
            2 -> networkShownForBanner
            3 -> networkShownForRewarded
            else -> ""
        }
    }

    /**
     * The ad type is derived from the ad unit name, not passed in. The matching listener then gets
     * the network name through incrementAdNotShownAndDestroy. Any exception, including one thrown
     * by a listener, is caught here and logged wrapped in a new Exception, so callers never see
     * it.
     */
    fun handleAdShownEvent(adUnitName: String, networkName: String) {
        try {
            val customAdapterController = CustomAdapterController.instance
            if (!customAdapterController.isAnyExternalFlowLogicRunningForUser) return
            val adType = MediationUtil.getAdTypeForAdUnitName(adUnitName)
            // A value of -1 means MediationUtil could not resolve the name. An empty network name
            // gives the listener nothing to count, so both cases stop here.
            if ((adType == -1) || (networkName.isEmpty())) return
            when (adType) {
                1 -> {
                    if (customAdapterController.isExternalFlowRunningForInterstitial) {
                        PSCustomAdapterInterstitialAdListener.getInstance()
                            ?.incrementAdNotShownAndDestroy(networkName)
                    }
                }

                2 -> {
                    if (customAdapterController.isExternalFlowRunningForBanners) {
                        PSCustomAdapterBannerAdListener.getInstance()
                            ?.incrementAdNotShownAndDestroy(networkName)
                    }
                }

                3 -> {
                    if (customAdapterController.isExternalFlowRunningForRewarded) {
                        PSCustomAdapterRewardedAdListener.getInstance()
                            ?.incrementAdNotShownAndDestroy(networkName)
                    }
                }

                else -> {
                    // This is reached only when MediationUtil returns a code other than -1, 1, 2
                    // or 3.
                    Logger.d("Debug:", "mediation log: max: customAdapter: wrong ad type passed in ad shown event: $adType")
                }
            }
        } catch (ex: Exception) {
            AdmonMediation.instance.admonConfig.logException(Exception("mediation log: max: customAdapter: external: handleAdShownEvent: error: $ex"))
        }
    }

    /**
     * The request id for the ad unit is raised before the ad type is checked. So an unknown type,
     * or a type whose own flag is off, still bumps the counter whenever the global flag is on and
     * the id is not empty. This method has no try block, so listener exceptions reach the caller.
     */
    fun processLoadAdEvent(adUnitId: String, adType: Int) {
        val customAdapterController = CustomAdapterController.instance
        if (!customAdapterController.isAnyExternalFlowLogicRunningForUser) return
        if (adUnitId.isEmpty()) return
        customAdapterController.incRequestIdForAdUnit(adUnitId)
        when (adType) {
            1 -> {
                if (customAdapterController.isExternalFlowRunningForInterstitial) {
                    PSCustomAdapterInterstitialAdListener.getInstance()?.sendRequestCompareTracking(adUnitId)
                }
            }

            2 -> {
                if (customAdapterController.isExternalFlowRunningForBanners) {
                    PSCustomAdapterBannerAdListener.getInstance()?.sendRequestCompareTracking(adUnitId)
                }
            }

            3 -> {
                if (customAdapterController.isExternalFlowRunningForRewarded) {
                    PSCustomAdapterRewardedAdListener.getInstance()?.sendRequestCompareTracking(adUnitId)
                }
            }
        }
    }

    /**
     * Unlike processLoadAdEvent, this checks only the per-type flag and not the global one. For
     * each type, sendRequestTracking runs before resetPsIdRequestData on the same listener
     * instance, so the reset always follows the send.
     */
    fun fireRequestTrackingForExternalFlowLogic(adType: Int,
                                                adUnitId: String,
                                                trackPIfNotFoundYet: Boolean) {
        val customAdapterController = CustomAdapterController.instance
        when (adType) {
            1 -> {
                if (customAdapterController.isExternalFlowRunningForInterstitial) {
                    PSCustomAdapterInterstitialAdListener.getInstance()?.let {
                        it.sendRequestTracking(adUnitId, trackPIfNotFoundYet)
                        it.resetPsIdRequestData(adUnitId)
                    }
                }
            }

            2 -> {
                if (customAdapterController.isExternalFlowRunningForBanners) {
                    PSCustomAdapterBannerAdListener.getInstance()?.let {
                        it.sendRequestTracking(adUnitId, trackPIfNotFoundYet)
                        it.resetPsIdRequestData(adUnitId)
                    }
                }
            }

            3 -> {
                if (customAdapterController.isExternalFlowRunningForRewarded) {
                    PSCustomAdapterRewardedAdListener.getInstance()?.let {
                        it.sendRequestTracking(adUnitId, trackPIfNotFoundYet)
                        it.resetPsIdRequestData(adUnitId)
                    }
                }
            }
        }
    }

    /**
     * The listener is forwarded to only when it exists and the recorded banner network equals one
     * fixed name. Any other value, including empty after a reset, does nothing. Exceptions are
     * logged as they are, without wrapping.
     */
    fun sendBannerShowCall() {
        try {
            val bannerAdListener = PSCustomAdapterBannerAdListener.getInstance()
            if (bannerAdListener != null) {
                if (networkShownForBanner.equals("chartboost")) {
                    PSCustomAdapterBannerAdListener.getInstance()?.sendBannerShowCall()
                }
            }
        } catch (ex: Exception) {
            AdmonMediation.instance.admonConfig.logException(ex)
        }
    }

    /**
     * -1.0 is the "no value" result in every failing case: the global flag is off, the type flag
     * is off, the listener is null, the listener returns null, or the type is unknown. For
     * example, adType 2 with the banner flag false leaves the when block and reaches the final
     * return.
     */
    fun getAdShownNetworkCpm(adType: Int): Double {
        val customAdapterController = CustomAdapterController.instance
        if (!customAdapterController.isAnyExternalFlowLogicRunningForUser) return -1.0
        when (adType) {
            1 -> {
                if (customAdapterController.isExternalFlowRunningForInterstitial) {
                    return PSCustomAdapterInterstitialAdListener.getInstance()?.getShownPlacementCpm(adType) ?: -1.0
                }
            }

            2 -> {
                if (customAdapterController.isExternalFlowRunningForBanners) {
                    return PSCustomAdapterBannerAdListener.getInstance()?.getShownPlacementCpm(adType) ?: -1.0
                }
            }

            3 -> {
                if (customAdapterController.isExternalFlowRunningForRewarded) {
                    return PSCustomAdapterRewardedAdListener.getInstance()?.getShownPlacementCpm(adType) ?: -1.0
                }
            }
        }
        return -1.0
    }

    /**
     * Nothing runs unless both the global external flag is on and the custom adapter config is
     * loaded. This holds for setting up the managers as well.
     */
    fun startExternalWaterFall() {
        val customAdapterController = CustomAdapterController.instance
        if (!customAdapterController.isAnyExternalFlowLogicRunningForUser ||
            !customAdapterController.getIsCustomAdapterConfigLoaded()) return
        InMobiAdsManager.initialize()
        VungleAdsManager.initialize()
        UnityAdsManager.initialize()
        FyberAdsManager.initialize()
        IronSourceAdsManager.initialize()
        ChartboostAdsManager.initialize()
        GoogleAdsManager.initialize()
        VerveAdsManager.initialize()
        BidMachineAdsManager.initialize()

        // This is sent once per call, after all nine managers are set up, with only the event name
        // and the status filled in.
        sendCustomAdapterTracking("", "init_callback_eca", "", "success", "", "")

        // Each ad type's waterfall starts in its own try block, so a failure for banners does not
        // stop interstitial or rewarded. The starts run in the order banner, interstitial,
        // rewarded.
        try {
            if (PSCustomAdapterBannerAdListener.getInstance() != null) {
                if (customAdapterController.isExternalFlowRunningForBanners) {
                    Logger.d("Debug:", "mediation log: max: customAdapter: external: starting waterfall now for banners")
                    PSCustomAdapterBannerAdListener.getInstance()?.startWaterfall(true)
                }
            }
        } catch (ex: Exception) {
            AdmonMediation.instance.admonConfig.logException(Exception("mediation log: max: customAdapter: external: startExternalWaterFall: error: $ex"))
        }

        try {
            if (PSCustomAdapterInterstitialAdListener.getInstance() != null) {
                if (customAdapterController.isExternalFlowRunningForInterstitial) {
                    Logger.d("Debug:", "mediation log: max: customAdapter: external: starting waterfall now for interstitial")
                    PSCustomAdapterInterstitialAdListener.getInstance()?.startWaterfall(true)
                }
            }
        } catch (ex: Exception) {
            AdmonMediation.instance.admonConfig.logException(Exception("mediation log: max: customAdapter: external: startExternalWaterFall: error: $ex"))
        }

        try {
            if (PSCustomAdapterRewardedAdListener.getInstance() != null) {
                if (customAdapterController.isExternalFlowRunningForRewarded) {
                    Logger.d("Debug:", "mediation log: max: customAdapter: external: starting waterfall now for rewarded")
                    PSCustomAdapterRewardedAdListener.getInstance()?.startWaterfall(true)
                }
            }
        } catch (ex: Exception) {
            AdmonMediation.instance.admonConfig.logException(Exception("mediation log: max: customAdapter: external: startExternalWaterFall: error: $ex"))
        }
    }

    /**
     * Delegates to CustomAdapterController.
     */
    fun getLoadCountForAdUnit(adUnitId: String): Int {
        return CustomAdapterController.instance.getLoadCountForAdUnit(adUnitId)
    }

    /**
     * A timeAgoHours of -1 skips the historical client, giving 0.0 and so -1.0. Any other value
     * queries the average revenue with fixed extra arguments. A nonzero average is scaled by 1000
     * into a per-thousand figure, for example 0.0025 becomes 2.5. A real average of exactly zero
     * also becomes -1.0, the same as "no history".
     */
    suspend fun getHistoricCpmAverage(timeAgoHours: Int): Double {
        var avgRevenue: Double = if (timeAgoHours == -1) 0.0 else {
            val client = AdmonMediation.instance.featureController.historicalClient
            client.getAvgRevenue(timeAgoHours, -1, -1, 5, 25, 0)
        }
        if (avgRevenue != 0.0) avgRevenue *= 1000
        else avgRevenue = -1.0
        return avgRevenue
    }

    // The CPM is the second underscore-separated part of the placement id
    fun getCpmForPsPlacementId(placementId: String): Double {
        val placementIdParts: List<String> = placementId.split("_")
        if (placementIdParts.size < 2) return 0.0
        return try {
            placementIdParts[1].toDouble()
        } catch (_: Exception) {
            0.0
        }
    }

    companion object {
        /**
         * Created on first use and returned on every later one.
         */
        val instance: ExternalCustomAdapterController by lazy { ExternalCustomAdapterController() }

        /**
         * This lives in the companion, so it can be called without the singleton. The six values
         * pass straight through in the same positional order, under one fixed event name.
         */
        fun sendCustomAdapterTracking(
            trackP: String,
            trackC: String,
            trackO: String,
            trackF:String,
            trackG:String,
            trackS: String) {
            TrackingManager.instance.track(
                "ps_custom_adapter_external", trackP,
                trackC, trackO,
                trackF, trackG, trackS)
        }
    }
}
