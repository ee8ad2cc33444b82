/*
 * A single shared controller decides which custom adapter flow each ad type uses and drives the
 * setup that depends on that choice. loadCustomAdapterData takes three variants, one each for
 * banners, interstitials and rewarded ads, and uses the remote runtime to turn them into flow
 * strings. It stores those strings in the shared user data object. Later calls read them back: the
 * any-flow check decides whether user data is saved and the config file is loaded, and the
 * external-flow checks decide whether the external waterfall starts and whether tracking events
 * are sent. It also keeps per-ad-unit load counts in memory and exposes consent and config values,
 * and setCustomAdapterConfig depends on the variants that loadCustomAdapterData stored first.
 */
package `in`.mellavo.admon.feature.customAdapter

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.customAdapter.config.AppIdConfig
import `in`.mellavo.admon.feature.customAdapter.config.CustomAdapterConfig
import `in`.mellavo.admon.feature.customAdapter.config.ExternalFlowWCConfig
import `in`.mellavo.admon.feature.customAdapter.config.downloadManager.CustomAdapterConfigDownloader
import `in`.mellavo.admon.feature.customAdapter.config.runtime.CustomAdapterRuntimes
import `in`.mellavo.admon.feature.customAdapter.config.userData.CustomAdapterUserData
import `in`.mellavo.admon.feature.customAdapter.networks.ExternalCustomAdapterController
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager

import kotlinx.serialization.json.JsonObject

class CustomAdapterController {
    /**
     * Stays null until setCustomAdapterConfig is called, so the config getters below return null
     * or false before then.
     */
    private var customAdapterConfig: CustomAdapterConfig? = null
    var consentGranted: Boolean = false
        private set
    /**
     * All three variants are -1 until loadCustomAdapterData sets them, and setCustomAdapterConfig
     * passes on whatever values are current when it runs.
     */
    var userBnVariant: Int = -1
        private set
    var userItVariant: Int = -1
        private set
    var userVideoVariant: Int = -1
        private set
    private var activity: Any? = null
    val customAdapterRuntimes: CustomAdapterRuntimes
    /**
     * Load counts keyed by ad unit id, held only in memory; a missing key reads as 0.
     */
    private val ecaAdUnitLoadCount: MutableMap<String, Int> = mutableMapOf()
    val customAdapterUserData: CustomAdapterUserData

    /**
     * Being private, the constructor leaves the lazy companion instance as the only way to obtain
     * a controller.
     */
    private constructor() {
        customAdapterRuntimes = CustomAdapterRuntimes()
        customAdapterUserData = CustomAdapterUserData()
    }

    fun loadCustomAdapterData(
        appId: Int,
        env: String,
        userDataFlag: Boolean,
        userBnVariant: Int,
        userItVariant: Int,
        userVideoVariant: Int,
        consentGranted: Boolean
    ) {
        // Any exception in this sequence is caught and logged, so every step after the failing one
        // is skipped and flows may stay as partly assigned.
        try {
            updateConsentStatus(consentGranted)
            this.userBnVariant = userBnVariant
            this.userItVariant = userItVariant
            this.userVideoVariant = userVideoVariant

            // Load runtimes for the user variants
            val runtime =
                AdmonMediation.instance.admonConfig.getRuntime("admon_custom_adapter_flow_switch")
            // The runtime string comes from remote config, and each variant selects the flow for
            // its ad type from it.
            customAdapterRuntimes.loadCustomAdapterRuntimes(
                runtime,
                userBnVariant,
                userItVariant,
                userVideoVariant
            )
            // The runtime counts as present for health reporting only when the fetched string is
            // non-empty.
            FeatureHealth.checkRuntime(
                "CustomAdapter",
                runtime.isNotEmpty(),
                runtime,
                customAdapterRuntimes.toString(),
            )

            // Flows are assigned after this load, so the values chosen below replace any flow
            // values it sets.
            customAdapterUserData.loadCustomAdapterUserData(userDataFlag)

            val customAdapterFlowToUseForBanners =
                customAdapterRuntimes.getFlowToUseForBanners(userBnVariant)
            val customAdapterFlowToUseForInterstitial =
                customAdapterRuntimes.getFlowToUseForInterstitials(userItVariant)
            val customAdapterFlowToUseForRewarded =
                customAdapterRuntimes.getFlowToUseForRewarded(userVideoVariant)
            customAdapterUserData.customAdapterFlowForBanners =
                customAdapterFlowToUseForBanners
            customAdapterUserData.customAdapterFlowForInterstitial =
                customAdapterFlowToUseForInterstitial
            customAdapterUserData.customAdapterFlowForRewarded =
                customAdapterFlowToUseForRewarded
            // Ad type codes are 2 for banners, 1 for interstitials and 3 for rewarded, the same
            // pairing used for the sampling rates below.
            checkAndTrackEligibility(2, customAdapterUserData.customAdapterFlowForBanners, userBnVariant)
            checkAndTrackEligibility(1, customAdapterUserData.customAdapterFlowForInterstitial, userItVariant)
            checkAndTrackEligibility(3, customAdapterUserData.customAdapterFlowForRewarded, userVideoVariant)

            Logger.d(
                "customAdapter: ",
                "ECA: variants used: ${customAdapterUserData.customAdapterFlowForBanners}::" +
                    "${customAdapterUserData.customAdapterFlowForInterstitial}:::" +
                    customAdapterUserData.customAdapterFlowForRewarded
            )
            // Each per-type sampling rate string is stored in user data, where
            // getShouldTrackExternalFlow later consults it before external-flow events are
            // tracked.
            val externalFlowTrackingSamplingRateBnStr =
                customAdapterRuntimes.getExternalFlowTrackingSamplingRate(2)
            val externalFlowTrackingSamplingRateItStr =
                customAdapterRuntimes.getExternalFlowTrackingSamplingRate(1)
            val externalFlowTrackingSamplingRateVideoStr =
                customAdapterRuntimes.getExternalFlowTrackingSamplingRate(3)
            customAdapterUserData.setExternalFlowSamplingRate(
                externalFlowTrackingSamplingRateBnStr,
                2
            )
            customAdapterUserData.setExternalFlowSamplingRate(
                externalFlowTrackingSamplingRateItStr,
                1
            )
            customAdapterUserData.setExternalFlowSamplingRate(
                externalFlowTrackingSamplingRateVideoStr,
                3
            )

            Logger.d("customAdapter: ", "ECA: variants used: Checking status 1")
            // For example, flows "", "external_flow" and "" make this true, so the data is saved
            // and the config loaded, and they also make the external check below true.
            if (isAnyFlowLogicRunningForUser) {
                Logger.d("customAdapter: ", "ECA: variants used: updating config")
                // custom adapter user data will only be saved to file if one of the flows will be running
                customAdapterUserData.saveCustomAdapterUserDataToFile()
                // custom adapter config will only be loaded if one of the flows will be running
                CustomAdapterConfigDownloader.loadCustomAdapterConfigFromFile(
                    appId,
                    env
                )
            }

            // This is checked after loadCustomAdapterConfigFromFile has returned, so the waterfall
            // starts only after that call.
            if (isAnyExternalFlowLogicRunningForUser) {
                Logger.d("customAdapter: ", "ECA: variants used: starting waterfall")
                // start the external waterfall
                ExternalCustomAdapterController.instance.startExternalWaterFall()
            }
        } catch (ex: Exception) {
            AdmonMediation.instance.admonConfig.logException(
                Exception(
                    "mediation log: max: customAdapter: loadCustomAdapterData: error in loading the custom adapter data: $ex"
                )
            )
        }
    }

    /**
     * An empty flow string marks the ad type as ineligible; for variant 4 with no flow, the reason
     * reported is "runtime_variant@" and the detail is "4@".
     */
    private fun checkAndTrackEligibility(mediationAdType: Int, flowType: String, variant: Int) {
        val adTypeStr = MediationUtil.getIdentifierForAdType(mediationAdType)
        val isEligible = flowType.isNotEmpty()
        val softReason = if (isEligible) "" else "runtime_variant@"
        val softDetail = if (isEligible) "" else "$variant@"
        FeatureHealth.checkEligibility(
            "CustomAdapter_$adTypeStr",
            isEligible,
            softReason,
            softDetail,
        )
    }

    fun onAppPause() {
        // User data is written on pause only when some ad type has a flow, the same condition used
        // at load time.
        if (isAnyFlowLogicRunningForUser) {
            // on app pause, save the custom adapter user data to file
            customAdapterUserData.saveCustomAdapterUserDataToFile()
        }
    }

    // call this function to increment the ad unit request id for the given ad unit id
    fun incRequestIdForAdUnit(maxAdUnitId: String) {
        customAdapterUserData.incrementRequestIdForAdUnit(maxAdUnitId)
    }

    // call this function to increment the load count for the given ad unit id
    fun incrementLoadCountForAdUnit(adUnitId: String) {
        try {
            // The first call for a new id stores 1, and each later call adds one.
            val curLoadCount = ecaAdUnitLoadCount.get(adUnitId) ?: 0
            ecaAdUnitLoadCount.put(adUnitId, curLoadCount + 1)
        } catch (ex: Exception) {
            AdmonMediation.instance.admonConfig.logException(
                Exception(
                    "mediation log: max: customAdapter: incrementLoadCountForAdUnit: error: $ex"
                )
            )
        }
    }

    // call this function to reset the load count for the given ad unit id
    fun resetLoadCountForAdUnit(adUnitId: String) {
        try {
            // After removal the next read returns 0 and the next increment starts again at 1.
            ecaAdUnitLoadCount.remove(adUnitId)
        } catch (ex: Exception) {
            AdmonMediation.instance.admonConfig.logException(
                Exception(
                    "mediation log: max: customAdapter: resetLoadCountForAdUnit: error: $ex"
                )
            )
        }
    }

    fun getLoadCountForAdUnit(adUnitId: String): Int {
        try {
            // Unknown ids read as 0, and an exception also yields 0 after it is logged.
            return ecaAdUnitLoadCount.get(adUnitId) ?: 0
        } catch (ex: Exception) {
            AdmonMediation.instance.admonConfig.logException(
                Exception(
                    "mediation log: max: customAdapter: getLoadCountForAdUnit: error: $ex"
                )
            )
            return 0
        }
    }

    fun sendPSCustomAdapterTracking(
        trackK: String,
        trackP: String,
        trackC: String,
        trackO: String,
        trackF: String,
        trackG: String,
        trackS: String
    ) {
        // Only these three event keys are considered; any other key is logged and dropped.
        if (trackK == "ps_custom_adapter" || trackK == "ps_custom_adapter_internal"
            || trackK == "ps_custom_adapter_external"
        ) {
            var customAdapterFlowToUseForAdType = ""
            // The ad type string "w2e" maps to the rewarded flow, and any unmatched type leaves
            // the flow empty, so nothing is tracked for it.
            when (trackP) {
                "banner" -> {
                    customAdapterFlowToUseForAdType =
                        customAdapterUserData.customAdapterFlowForBanners
                }

                "interstitial" -> {
                    customAdapterFlowToUseForAdType =
                        customAdapterUserData.customAdapterFlowForInterstitial
                }

                "w2e" -> {
                    customAdapterFlowToUseForAdType =
                        customAdapterUserData.customAdapterFlowForRewarded
                }

                else -> {
                    Logger.d(
                        "Debug:",
                        "mediation log: max: customAdapter: sendPSCustomAdapterTracking: adType: no match case found for: $trackP"
                    )
                }
            }
            // An event is tracked only when its ad type runs "external_flow" and the sampling
            // check for that type agrees, so events for any other flow are dropped here.
            if (customAdapterFlowToUseForAdType == "external_flow") {
                if (customAdapterUserData.getShouldTrackExternalFlow(trackP)) {
                    TrackingManager.instance.track(
                        trackK,
                        trackP,
                        trackC,
                        trackO,
                        trackF,
                        trackG,
                        trackS
                    )
                }
            }
        } else {
            Logger.d(
                "Debug:",
                "mediation log: max: customAdapter: sendPSCustomAdapterTracking: no match case found for: $trackK"
            )
        }
    }

    // true if any ad type has a custom adapter flow assigned
    val isAnyFlowLogicRunningForUser: Boolean
        get() {
            // A non-empty flow string means a flow is assigned for that ad type.
            var isRunningForBanners = if (customAdapterUserData.customAdapterFlowForBanners.isNotEmpty()) true else false
            var isRunningForInterstitial = if (customAdapterUserData.customAdapterFlowForInterstitial.isNotEmpty()) true else false
            var isRunningForRewarded = if (customAdapterUserData.customAdapterFlowForRewarded.isNotEmpty()) true else false
            return isRunningForBanners || isRunningForInterstitial || isRunningForRewarded
        }

    // true if any ad type runs the external flow
    val isAnyExternalFlowLogicRunningForUser: Boolean
        get() {
            // This is true when at least one ad type's flow equals "external_flow" exactly.
            val isRunningForBanners = isExternalFlowRunningForBanners
            val isRunningForInterstitial = isExternalFlowRunningForInterstitial
            val isRunningForRewarded = isExternalFlowRunningForRewarded
            return isRunningForBanners || isRunningForInterstitial || isRunningForRewarded
        }

    val isExternalFlowRunningForBanners: Boolean
        get() {
            return customAdapterUserData.customAdapterFlowForBanners == "external_flow"
        }

    val isExternalFlowRunningForInterstitial: Boolean
        get() {
            return customAdapterUserData.customAdapterFlowForInterstitial == "external_flow"
        }

    val isExternalFlowRunningForRewarded: Boolean
        get() {
            return customAdapterUserData.customAdapterFlowForRewarded == "external_flow"
        }

    val customAdapterAppIdConfig: AppIdConfig?
        get() {
            return customAdapterConfig?.appIdConfig
        }

    fun getIsCustomAdapterConfigLoaded(): Boolean {
        // Reports false while no config has been set.
        return customAdapterConfig?.getIsCustomAdapterConfigLoaded() ?: false
    }

    val customAdapterExternalFlowWCConfig: ExternalFlowWCConfig?
        get() {
            return customAdapterConfig?.externalFlowWCConfig
        }

    val doNotSellStatus: Boolean
        get() {
            // A user without granted consent is reported as do-not-sell, so the value is true
            // until consent is granted.
            return consentGranted.not()
        }

    // Treat as non age restricted always
    fun getIsAgeRestrictedUserStatus(): Boolean {
        return false
    }

    fun setCustomAdapterConfig(jsonObject: JsonObject) {
        // Each call replaces the previous config and builds it with the variants stored at that
        // moment.
        customAdapterConfig = CustomAdapterConfig(jsonObject, userBnVariant, userItVariant, userVideoVariant)
    }

    // use this function to update the consent status of the user
    fun updateConsentStatus(consentGranted: Boolean) {
        this.consentGranted = consentGranted
    }

    // whether the user has granted consent
    fun getUserConsentStatus(): Boolean {
        return consentGranted
    }

    companion object {
        /**
         * The single instance is created on first use and returned on every later one.
         */
        val instance: CustomAdapterController by lazy { CustomAdapterController() }
    }
}
