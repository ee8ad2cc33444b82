/*
 * Keeps the custom-adapter runtime configuration for banner, interstitial and rewarded ads. It
 * holds one CustomAdapterExternalFlowRuntimeData per ad format, plus "_"-separated switch strings
 * that pick which ad-type ids use the external flow. loadCustomAdapterRuntimes must run before the
 * getters report anything but defaults. It first reloads the three tuning objects from pairs of
 * remote runtime keys and reports each outcome to FeatureHealth, then parses the colon-separated
 * switch string. The getters translate format codes 2 (banner), 1 (interstitial) and 3 (rewarded)
 * to the matching object, and the getFlowToUse methods consult the switch strings.
 */
package `in`.mellavo.admon.feature.customAdapter.config.runtime

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class CustomAdapterRuntimes {
    /**
     * Each object keeps its own last applied values, so a failed reload leaves its previous
     * settings in place.
     */
    private val customAdapterExternalFlowBannerRuntimeData = CustomAdapterExternalFlowRuntimeData()
    private val customAdapterExternalFlowInterstitialRuntimeData = CustomAdapterExternalFlowRuntimeData()
    private val customAdapterExternalFlowRewardedRuntimeData = CustomAdapterExternalFlowRuntimeData()

    /**
     * Set from fields 0 to 2 of the switch string. Within this class they are only read by
     * toString.
     */
    private var internalFlowSwitchBanner = ""
    private var internalFlowSwitchInterstitial = ""
    private var internalFlowSwitchRewarded = ""

    /**
     * Lists of ad-type ids separated by "_". When a list is empty, the matching getFlowToUse
     * method returns "" for every id.
     */
    private var externalFlowSwitchBanner = ""
    private var externalFlowSwitchInterstitial = ""
    private var externalFlowSwitchRewarded = ""

    /**
     * For each format, the "cont" value is placed before the "var" value. Because loadRuntimes
     * applies the first matching entry, the "cont" entry takes precedence when both match. The
     * combined raw string, the success flag and the resulting state are passed to
     * FeatureHealth.checkRuntime under a name built with the same format code the getters use.
     */
    private fun loadExternalFlowRuntimes(bannerId: Int, interstitialId: Int, rewardedId: Int) {
        val ecaBannerRuntimes = "${AdmonMediation.instance.admonConfig.getRuntime("admon_eca_banner_cont")}##${AdmonMediation.instance.admonConfig.getRuntime("admon_eca_banner_var")}"
        val ecaBannerLoaded = customAdapterExternalFlowBannerRuntimeData.loadRuntimes(ecaBannerRuntimes, bannerId)
        FeatureHealth.checkRuntime("CustomAdapter_${MediationUtil.getIdentifierForAdType(2)}", ecaBannerLoaded, ecaBannerRuntimes, customAdapterExternalFlowBannerRuntimeData.toString())

        val ecaInterstitialRuntimes = "${AdmonMediation.instance.admonConfig.getRuntime("admon_eca_inter_cont")}##${AdmonMediation.instance.admonConfig.getRuntime("admon_eca_inter_var")}"
        val ecaInterstitialLoaded = customAdapterExternalFlowInterstitialRuntimeData.loadRuntimes(ecaInterstitialRuntimes, interstitialId)
        FeatureHealth.checkRuntime("CustomAdapter_${MediationUtil.getIdentifierForAdType(1)}", ecaInterstitialLoaded, ecaInterstitialRuntimes, customAdapterExternalFlowInterstitialRuntimeData.toString())

        val ecaRewardedRuntimes = "${AdmonMediation.instance.admonConfig.getRuntime("admon_eca_w2e_cont")}##${AdmonMediation.instance.admonConfig.getRuntime("admon_eca_w2e_var")}"
        val ecaRewardedLoaded = customAdapterExternalFlowRewardedRuntimeData.loadRuntimes(ecaRewardedRuntimes, rewardedId)
        FeatureHealth.checkRuntime("CustomAdapter_${MediationUtil.getIdentifierForAdType(3)}", ecaRewardedLoaded, ecaRewardedRuntimes, customAdapterExternalFlowRewardedRuntimeData.toString())
    }

    /**
     * The getters below share one mapping: 2 banner, 1 interstitial, 3 rewarded. Any other code
     * returns the value the data class starts with, here -1.0.
     */
    fun getExternalFlowCeilMultiplier(adType: Int) : Double {
        return when(adType) {
            2 -> customAdapterExternalFlowBannerRuntimeData.ceilMultiplier
            1 -> customAdapterExternalFlowInterstitialRuntimeData.ceilMultiplier
            3 -> customAdapterExternalFlowRewardedRuntimeData.ceilMultiplier

            else -> -1.0
        }
    }

    fun getExternalFlowFloorMultiplier(adType: Int) : Double {
        return when(adType) {
            2 -> customAdapterExternalFlowBannerRuntimeData.floorMultiplier
            1 -> customAdapterExternalFlowInterstitialRuntimeData.floorMultiplier
            3 -> customAdapterExternalFlowRewardedRuntimeData.floorMultiplier

            else -> -1.0
        }
    }

    /**
     * Unknown codes fall back to 0, matching the data class default.
     */
    fun getExternalFlowLoadSuccessIncrementValue(adType: Int) : Int {
        return when(adType) {
            2 -> customAdapterExternalFlowBannerRuntimeData.loadSuccessSentIncrementValue
            1 -> customAdapterExternalFlowInterstitialRuntimeData.loadSuccessSentIncrementValue
            3 -> customAdapterExternalFlowRewardedRuntimeData.loadSuccessSentIncrementValue

            else -> 0
        }
    }

    /**
     * Unknown codes get 3600, the same default the data class starts with.
     */
    fun getExternalFlowLoadedAdFlushTime(adType: Int) : Int {
        return when(adType) {
            2 -> customAdapterExternalFlowBannerRuntimeData.loadedAdFlushTime
            1 -> customAdapterExternalFlowInterstitialRuntimeData.loadedAdFlushTime
            3 -> customAdapterExternalFlowRewardedRuntimeData.loadedAdFlushTime

            else -> 3600
        }
    }

    fun getExternalFlowLoadedAdNotShownCount(adType: Int) : Int {
        return when(adType) {
            2 -> customAdapterExternalFlowBannerRuntimeData.loadedAdNotShownCount
            1 -> customAdapterExternalFlowInterstitialRuntimeData.loadedAdNotShownCount
            3 -> customAdapterExternalFlowRewardedRuntimeData.loadedAdNotShownCount

            else -> 4
        }
    }

    /**
     * Unknown codes get 2, the data class default.
     */
    fun getExternalFlowMaxLiveRequest(adType: Int) : Int {
        return when(adType) {
            2 -> customAdapterExternalFlowBannerRuntimeData.maxLiveRequest
            1 -> customAdapterExternalFlowInterstitialRuntimeData.maxLiveRequest
            3 -> customAdapterExternalFlowRewardedRuntimeData.maxLiveRequest

            else -> 2
        }
    }

    /**
     * Values from the three objects are never below 1 because loadRuntimes clamps them, while
     * unknown codes get 5.
     */
    fun getExternalFlowNextLineRequestGap(adType: Int) : Int {
        return when(adType) {
            2 -> customAdapterExternalFlowBannerRuntimeData.nextLineRequestGap
            1 -> customAdapterExternalFlowInterstitialRuntimeData.nextLineRequestGap
            3 -> customAdapterExternalFlowRewardedRuntimeData.nextLineRequestGap

            else -> 5
        }
    }

    /**
     * Unknown codes get false, so restart-on-close stays off for them.
     */
    fun getExternalFlowRestartOnCloseValue(adType: Int) : Boolean {
        return when(adType) {
            2 -> customAdapterExternalFlowBannerRuntimeData.restartOnClose
            1 -> customAdapterExternalFlowInterstitialRuntimeData.restartOnClose
            3 -> customAdapterExternalFlowRewardedRuntimeData.restartOnClose

            else -> false
        }
    }

    /**
     * Unknown codes get a sampling rate of 1.0, the data class default.
     */
    fun getExternalFlowTrackingSamplingRate(adType: Int) : Double{
        return when(adType) {
            2 -> customAdapterExternalFlowBannerRuntimeData.trackingSamplingRate
            1 -> customAdapterExternalFlowInterstitialRuntimeData.trackingSamplingRate
            3 -> customAdapterExternalFlowRewardedRuntimeData.trackingSamplingRate

            else -> 1.0
        }
    }

    /**
     * Unknown codes get 30, the data class default.
     */
    fun getExternalFlowWaterfallStartTimeGap(adType: Int): Int {
        return when(adType) {
            2 -> customAdapterExternalFlowBannerRuntimeData.waterfallStartTimeGap
            1 -> customAdapterExternalFlowInterstitialRuntimeData.waterfallStartTimeGap
            3 -> customAdapterExternalFlowRewardedRuntimeData.waterfallStartTimeGap

            else -> 30
        }
    }

    /**
     * Returns "external_flow" when any numeric token of externalFlowSwitchBanner equals adTypeId,
     * and "" otherwise. For example, switch "2_7" gives "external_flow" for 7 and "" for 3.
     * Non-numeric tokens such as "x" are ignored, and the loop keeps running after a match without
     * changing the result.
     */
    fun getFlowToUseForBanners(adTypeId: Int): String{
        var ret = ""

        if(externalFlowSwitchBanner.isNotEmpty()) {
            val items = externalFlowSwitchBanner.split("_")
            if(items.isNotEmpty()) {
                for (item in items) {
                    item.toIntOrNull()?.let {
                        if(it == adTypeId){
                            ret = "external_flow"
                        }
                    }
                }
            }
        }

        return ret
    }

    /**
     * Same rule as getFlowToUseForBanners, applied to the interstitial switch.
     */
    fun getFlowToUseForInterstitials(adTypeId: Int): String{
        var ret = ""

        if(externalFlowSwitchInterstitial.isNotEmpty()) {
            val items = externalFlowSwitchInterstitial.split("_")
            if(items.isNotEmpty()) {
                for (item in items) {
                    item.toIntOrNull()?.let {
                        if(it == adTypeId){
                            ret = "external_flow"
                        }
                    }
                }
            }
        }

        return ret
    }

    /**
     * Same rule as getFlowToUseForBanners, applied to the rewarded switch.
     */
    fun getFlowToUseForRewarded(adTypeId: Int): String{
        var ret = ""

        if(externalFlowSwitchRewarded.isNotEmpty()) {
            val items = externalFlowSwitchRewarded.split("_")
            if(items.isNotEmpty()) {
                for (item in items) {
                    item.toIntOrNull()?.let {
                        if(it == adTypeId){
                            ret = "external_flow"
                        }
                    }
                }
            }
        }

        return ret
    }

    /**
     * The tuning objects are reloaded before the null or empty check, so the external-flow
     * settings refresh even without a switch string. In that case, or with fewer than six ":"
     * fields, all switches keep their previous values.
     */
    fun loadCustomAdapterRuntimes(runtimes: String?, bannerId: Int, interstitialId: Int, rewardedId: Int){
        loadExternalFlowRuntimes(bannerId, interstitialId, rewardedId)

        if (runtimes.isNullOrEmpty()) {
            return
        }

        try {
            val items = runtimes.split(":")
            if (items.size < 6) {
                return
            }

            // The internal switches are assigned before the mode check, so they update even when
            // the external switches below do not.
            internalFlowSwitchBanner = items[0]
            internalFlowSwitchInterstitial = items[1]
            internalFlowSwitchRewarded = items[2]

            // With multi-mediation enabled, fields 6 to 8 are used, and only when at least nine
            // fields exist. Then "a:b:c:d:e:f" leaves the external switches unchanged, while
            // without multi-mediation the same string sets them to "d", "e" and "f".
            if(AdmonMediation.instance.mediation.getIsMultiMediationEnabled()) {
                if(items.size >= 9) {
                    externalFlowSwitchBanner = items[6]
                    externalFlowSwitchInterstitial = items[7]
                    externalFlowSwitchRewarded = items[8]
                }
            }
            else {
                externalFlowSwitchBanner = items[3]
                externalFlowSwitchInterstitial = items[4]
                externalFlowSwitchRewarded = items[5]
            }

            Logger.d("Debug:", "mediation log: max: customAdapter: flow switches loadRuntimes: externalFlowSwitchBanner: $externalFlowSwitchBanner")
            Logger.d("Debug:", "mediation log: max: customAdapter: flow switches loadRuntimes: externalFlowSwitchInterstitial: $externalFlowSwitchInterstitial")
            Logger.d("Debug:", "mediation log: max: customAdapter: flow switches loadRuntimes: externalFlowSwitchRewarded: $externalFlowSwitchRewarded")
        } catch (e: Exception) {
            // The failure is logged, and any switches assigned before the exception keep their new
            // values.
            AdmonMediation.instance.admonConfig.logException(Exception("mediation log: max: customAdapter: error in parsing runtimes for flow switches: $e"))
        }
    }

    /**
     * Joins the six switch strings as "@"-separated key=value pairs; the tuning objects are not
     * included.
     */
    override fun toString() : String{
        var str = ""

        str += "internalFlowSwitchBanner=$internalFlowSwitchBanner" +
            "@internalFlowSwitchInterstitial=$internalFlowSwitchInterstitial" +
            "@internalFlowSwitchRewarded=$internalFlowSwitchRewarded" +
            "@externalFlowSwitchBanner=$externalFlowSwitchBanner" +
            "@externalFlowSwitchInterstitial=$externalFlowSwitchInterstitial" +
            "@externalFlowSwitchRewarded=$externalFlowSwitchRewarded"

        return str
    }
}
