/*
 * Decides whether Prebid banner bidding runs in this session and drives the Prebid SDK once it
 * does. initialize has loadRuntime read the experiment's runtime string into prebidRuntimes. It
 * then runs updateEligibility, which checks phase, switch, memory and country and, when all pass,
 * sets isPrebidEligible and resolvedBidFloor. initialisePrebidSdk can start the SDK only after
 * that, and its success callback sets isSdkInitialized and hands off to the multi- or
 * single-mediation banner path. The pause and resume hooks act only once both flags are true, so
 * calls go initialize, then initialisePrebidSdk, then lifecycle events.
 */
package `in`.mellavo.admon.adSources.prebid

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import java.util.Locale

class PrebidManager : FeatureInterface {

    /**
     * Experiment bucket read in loadRuntime; 0 is the control bucket that keeps the feature off,
     * and only 1 and 2 select a runtime string.
     */
    var experimentVariant = 0
        private set
    /**
     * Parsed settings shared by eligibility, floor resolution, ad unit lookup and SDK init; they
     * hold defaults until loadRuntime succeeds.
     */
    val prebidRuntimes = PrebidRuntimes()
    /**
     * Set to true only by updateEligibility when every check passes; it gates SDK init and the
     * lifecycle hooks.
     */
    private var isPrebidEligible = false
    private var isSdkInitialized = false
    /**
     * Stops a second SDK init from launching while one is pending; both the success and failure
     * callbacks clear it.
     */
    private var isSdkInitInProgress = false
    /**
     * Bid floor used when no country floor applies; the same value is the fallback in every branch
     * of resolveFloorForCountry.
     */
    var resolvedBidFloor = 0.0005f
        private set

    companion object {
        const val PREBID_ON_SINGLE_BANNER_ADMON_CACHE =
            "admon_prebid_single_banner_caching"

        const val PREBID_AD_SOURCE_ID = 6

        fun isPrebidSource(sourceId: Int): Boolean =
            sourceId == PREBID_AD_SOURCE_ID
    }

    fun getIsPrebidEligible(): Boolean = isPrebidEligible

    fun getIsSdkInitialized(): Boolean = isSdkInitialized

    override suspend fun initialize() {
        Logger.d("Feature:", "PrebidManager: initialize")
        // Eligibility is evaluated only when a runtime string was found and parsed; a control
        // bucket or a bad runtime leaves the feature off.
        if (!loadRuntime()) return
        updateEligibility()
    }

    override fun loadRuntime(): Boolean {
        Logger.d("Feature:", "PrebidManager: loadRuntime")
        experimentVariant = AdmonMediation.instance.admonConfig
            .getExperimentVariant(PREBID_ON_SINGLE_BANNER_ADMON_CACHE)
        if (experimentVariant == 0) {
            Logger.d("Feature:", "PrebidManager: control variant, returning")
            return false
        }
        // Variant 1 reads the key with suffix _var1 and variant 2 reads the key with suffix _var2;
        // any other nonzero variant returns false without loading.
        val runtimeString = when (experimentVariant) {
            1 -> AdmonMediation.instance.admonConfig.getRuntime(
                PREBID_ON_SINGLE_BANNER_ADMON_CACHE + "_var1"
            )
            2 -> AdmonMediation.instance.admonConfig.getRuntime(
                PREBID_ON_SINGLE_BANNER_ADMON_CACHE + "_var2"
            )
            else -> return false
        }
        val runtimeLoaded = prebidRuntimes.loadRuntimes(runtimeString)
        // Reports the parse outcome with both the raw string and the parsed fields, so a malformed
        // runtime shows up in health tracking.
        FeatureHealth.checkRuntime(
            "Prebid", runtimeLoaded, runtimeString, prebidRuntimes.toString()
        )
        return runtimeLoaded
    }

    override suspend fun updateEligibility() {
        Logger.d("Feature:", "PrebidManager: updateEligibility")
        // Every check runs even after one fails, so reason and value collect each failing check as
        // @-terminated entries; for example, reason memory@country_eligibility@ pairs with value
        // 150<200@br@.
        var eligible = true
        val reason = StringBuilder()
        val value = StringBuilder()

        val currentPhase = AdmonMediation.instance.featureController
            .limitedAdTypesInit.getCurrentPhase()
        // Phase 2 or higher of limited ad type init excludes Prebid.
        if (currentPhase >= 2) {
            eligible = false
            reason.append("LimitedAdTypesInit@")
            value.append(currentPhase).append("@")
        }
        if (!prebidRuntimes.featureSwitch) {
            eligible = false
            reason.append("feature_switch@")
            value.append(prebidRuntimes.featureSwitch).append("@")
        }
        // A threshold of -1 skips the memory check; otherwise, available memory below the
        // threshold fails it.
        if (prebidRuntimes.minMemAvailable != -1) {
            val availableMemory = DeviceUtil.getAvailableMemory()
            if (availableMemory < prebidRuntimes.minMemAvailable) {
                eligible = false
                reason.append("memory@")
                value.append(
                    availableMemory.toString() + "<" + prebidRuntimes.minMemAvailable
                ).append("@")
            }
        }
        if (prebidRuntimes.eligibleGeos != "-1") {
            val countryCode = AdmonMediation.instance.admonConfig.countryCode()
                .lowercase(Locale.ROOT)
            // Allowed countries are separated by underscores and compared case-insensitively, so
            // in_US gives [in, us] and a country code of US passes.
            val allowed = prebidRuntimes.eligibleGeos.lowercase(Locale.ROOT).split("_")
            if (!allowed.contains(countryCode)) {
                eligible = false
                reason.append("country_eligibility@")
                value.append(countryCode).append("@")
            }
        }

        FeatureHealth.checkEligibility(
            "Prebid", eligible, reason.toString(), value.toString()
        )
        // An ineligible result returns here, before isPrebidEligible or resolvedBidFloor is
        // assigned.
        if (!eligible) {
            Logger.d("Feature:", "PrebidManager: not eligible, reason=$reason")
            return
        }

        isPrebidEligible = eligible
        val country = AdmonMediation.instance.admonConfig.countryCode()
            .lowercase(Locale.ROOT)
        // The floor is resolved only on the eligible path, using the lowercased country code.
        resolveFloorForCountry(country)
        Logger.d("Feature:", "PrebidManager: eligible = $isPrebidEligible")
    }

    private fun resolveFloorForCountry(countryCode: String) {
        val floorData = prebidRuntimes.countryLevelFloors
        // Floor data of -1 or an empty string means no country floors, so the default floor
        // applies.
        if (floorData == "-1" || floorData.isEmpty()) {
            resolvedBidFloor = 0.0005f
            Logger.d(
                "Feature:",
                "PrebidManager: resolvedBidFloor: $resolvedBidFloor (default)"
            )
            return
        }

        try {
            // Floor data is a list of key_value pairs separated by @. Each pair splits at its
            // first underscore and its key is lowercased. Entries with no underscore or a
            // non-numeric value are skipped, and a repeated key keeps its last value.
            val entries = floorData.split("@")
            val floors = mutableMapOf<String, Float>()
            for (entry in entries) {
                val parts = entry.split("_", limit = 2)
                if (parts.size == 2) {
                    val key = parts[0].lowercase(Locale.ROOT)
                    val value = parts[1].toFloatOrNull() ?: continue
                    floors[key] = value
                }
            }
            resolvedBidFloor = when {
                countryCode.lowercase(Locale.ROOT) == "us" && floors.containsKey("us") ->
                    floors["us"]!!
                countryCode.lowercase(Locale.ROOT) in MediationConstants.T1_COUNTRIES &&
                    floors.containsKey("t1") -> floors["t1"]!!
                floors.containsKey("ot") -> floors["ot"]!!
                else -> 0.0005f
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "PrebidManager: floor resolution error", e)
            resolvedBidFloor = 0.0005f
        }
        Logger.d(
            "Feature:",
            "PrebidManager: resolvedBidFloor: $resolvedBidFloor (country=$countryCode)"
        )
    }

    /**
     * Returns the configured ad unit id, or the built-in 320x50 banner id when the runtime gave an
     * empty value or -1.
     */
    fun getResolvedAdUnitId(): String {
        val adUnitId = prebidRuntimes.adUnitId
        return if (adUnitId.isEmpty() || adUnitId == "-1") "17-banner-320x50"
        else adUnitId
    }

    fun initialisePrebidSdk() {
        // Does nothing before eligibility is established or after the SDK has started.
        if (!isPrebidEligible || isSdkInitialized) return
        Logger.d("Feature:", "PrebidManager: initialisePrebidSdk")
        // Repeated calls during a pending init return here, so only one init is launched at a
        // time.
        if (isSdkInitInProgress) return
        isSdkInitInProgress = true

        // SDK setup runs off the caller's thread in a fixed order: configure, register the
        // analytics adapter, then initialize with the win-notification flag from the runtime.
        ExecutorUtil.launchDefault({
            PrebidPlatform.configureSdk()
            PrebidPlatform.registerAnalyticsAdapter()
            val isNewAck = prebidRuntimes.sendWinNotifAtView
            // On failure the in-progress flag is cleared so a later call can retry, and the
            // failure message is tracked under init_callback.
            PrebidPlatform.initializeSdk(
                PrebidPlatform.SERVER_URL,
                isNewAck,
                onSuccess = { handlePostPrebidInitSuccess() },
                onFailure = {
                    isSdkInitInProgress = false
                    AdmonMediation.instance.admonConfig.trackCounter(
                        "ad_tracking_admon_prebid", "", "init_callback", "",
                        "fail", it, "", "", ""
                    )
                }
            )
        })
    }

    /**
     * Marks the SDK as started and records success, then hands off to the pipeline that owns
     * Prebid banners. In the single-mediation path, a missing banner controller only logs a
     * warning and starts nothing.
     */
    private fun handlePostPrebidInitSuccess() {
        isSdkInitialized = true
        isSdkInitInProgress = false
        AdmonMediation.instance.admonConfig.trackCounter(
            "ad_tracking_admon_prebid", "", "init_callback", "",
            "success", "", "", "", ""
        )

        // Route to the correct mediation pipeline init path
        if (AdmonMediation.instance.mediation.getIsMultiMediationEnabled()) {
            Logger.d("Feature:", "PrebidManager: post-init routing to multi-mediation path")
            AdmonMediation.instance.mediation.multiMediationDecisionMaker?.prebidAds?.onSdkInitialized()
        } else {
            // Initialise PrebidBannerHandler through the Max banner controller
            val maxController = AdmonMediation.instance.mediation
                .singleMediationDecisionMaker?.maxController
            val bannerController = maxController?.bannerController
            if (bannerController != null) {
                Logger.d("Feature:", "PrebidManager: initialising PrebidBannerHandler via BannerController")
                bannerController.initPrebidBannerHandler()
            } else {
                Logger.w("Feature:", "PrebidManager: BannerController not available for Prebid banner init")
            }
        }
    }

    /**
     * Pause and resume do nothing until the SDK is initialized for an eligible session; the
     * multi-mediation Prebid source is notified only when multi-mediation is enabled.
     */
    fun onAppPause() {
        if (!isPrebidEligible || !isSdkInitialized) return
        PrebidPlatform.onAppBackground()
        if (AdmonMediation.instance.mediation.getIsMultiMediationEnabled()) {
            AdmonMediation.instance.mediation.multiMediationDecisionMaker?.prebidAds?.onAppPause()
        }
        Logger.d("Feature:", "PrebidManager: onAppPause")
    }

    /**
     * Mirrors onAppPause for the move back to the foreground.
     */
    fun onAppResume() {
        if (!isPrebidEligible || !isSdkInitialized) return
        PrebidPlatform.onAppForeground()
        if (AdmonMediation.instance.mediation.getIsMultiMediationEnabled()) {
            AdmonMediation.instance.mediation.multiMediationDecisionMaker?.prebidAds?.onAppResume()
        }
        Logger.d("Feature:", "PrebidManager: onAppResume")
    }
}
