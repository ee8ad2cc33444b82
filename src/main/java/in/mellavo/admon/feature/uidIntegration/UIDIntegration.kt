/*
 * Decides whether a UID token may be obtained and passed to ad networks, and records each stage of
 * that process as a trackId event. initialize first parses a runtime string chosen by experiment
 * variant, then checks eligibility, and starts UID setup on the feature platform only if both
 * pass. The network list and lat flag held in uidIntegrationRuntime are shared by eligibility,
 * getUidToken and setUidTokenToNetworks. The enabled flag is combined with a fresh consent check
 * on every query. A delayed fallback clears the pending audio init flag whether or not a token
 * ever arrives.
 */
package `in`.mellavo.admon.feature.uidIntegration

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class UIDIntegration: FeatureInterface {

    /**
     * Set only by updateEligibility, after every check passes. It is read through
     * isFeatureEnabled(), which also requires consent.
     */
    private var isFeatureEnabled: Boolean = false
    private val uidIntegrationRuntime = UIDIntegrationRuntime()

    private fun initializeUID() {
        Logger.d("Feature:", "UIDIntegration: initializeUID")
        // Setup failures are caught here so that the fallback below is still scheduled.
        try {
            AdmonMediation.instance.mediation.trackId(
                "uid",
                "init_request",
                "", "", "", ""
            )
            AdmonMediation.instance.featureController.featurePlatform.initializeUID()
        } catch (e: Exception) {
            Logger.e("Feature:", "UIDIntegration: Could not initialize UID")
        }

        // Runs onProcessComplete after a delay of 10000 whether or not setup succeeded, so the
        // pending audio init flag is cleared even if UID never completes. A scheduling error is
        // only logged.
        ExecutorUtil.scheduleTask({
            this@UIDIntegration.onProcessComplete()
        }, 10000) { error: Exception ->
            Logger.e(
                "Feature:",
                "Could not schedule UID fallback for Audio ads to initialize",
                error
        )
        }
    }

    private fun isValidUidTokenAvailable(): Boolean {
        val uidToken = AdmonMediation.instance.featureController.featurePlatform.getUIDToken()
        // Both null and "" count as no token.
        return !uidToken.isNullOrEmpty()
    }

    fun getUidToken(source: String): String {
        // Returns "" for every network once consent is gone, even after the feature was enabled,
        // because isFeatureEnabled() rechecks consent.
        if (!isFeatureEnabled() || !isValidUidTokenAvailable()) {
            Logger.d("Feature:", "UIDIntegration: Feature is off or token is not generated yet $source")
            return ""
        }

        val uidToken = AdmonMediation.instance.featureController.featurePlatform.getUIDToken()
        // The source must be one of the runtime codes; with the list [al, im], a source of "mf"
        // gets "".
        if (uidToken == null || !uidIntegrationRuntime.eligibleNetworks.contains(source)) {
            Logger.d("Feature:", "UIDIntegration: getUidToken is null or network is not eligible $source")
            return ""
        }
        
        Logger.d("Feature:", "UIDIntegration: getUidToken for $source $uidToken")
        return uidToken
    }

    override suspend fun initialize() {
        Logger.d("Feature:", "UIDIntegration: initialize")
        // If the runtime fails to load, the feature stays disabled and the eligibility check is
        // skipped entirely.
        if (!loadRuntime()) {
            return
        }
        updateEligibility()
        if (isFeatureEnabled()) {
            initializeUID()
        }
    }

    fun isFeatureEnabled(): Boolean {
        // Consent is read on each call, so revoking it turns the feature off without rerunning
        // initialize.
        return isFeatureEnabled && AdmonMediation.instance.admonConfig.hasConsent()
    }

    override fun loadRuntime(): Boolean {
        val runtimeVar1 = AdmonMediation.instance.admonConfig.getRuntime("admon_uid_integration_var1")
        val runtimeVar2 = AdmonMediation.instance.admonConfig.getRuntime("admon_uid_integration_var2")
        // Both runtime strings must be valid before either is used, even though only one is
        // chosen.
        if (!MediationUtil.isValidString(runtimeVar1) || !MediationUtil.isValidString(runtimeVar2)) {
            return false
        }

        val variantNumber = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_uid_integration")
        var runtimeData = ""

        // Variant 1 picks var1 and variant 2 picks var2. Any other variant leaves runtimeData as
        // "", which the parser rejects because splitting it gives only one part.
        when (variantNumber) {
            1 -> runtimeData = runtimeVar1
            2 -> runtimeData = runtimeVar2
        }

        val loadRuntime = uidIntegrationRuntime.loadRuntime(runtimeData)
        // Reports the parse result along with the raw string and the parsed form, for example
        // "[al, im]:1".
        FeatureHealth.checkRuntime("UIDIntegration", loadRuntime, runtimeData, uidIntegrationRuntime.toString())

        return loadRuntime
    }

    fun onAdvertisingTokenFailure() {
        Logger.d("Feature:", "UIDIntegration: UID token assignment failure")
        AdmonMediation.instance.mediation.trackId(
            "uid",
            "advertising_token",
            "", "fail", "", ""
        )
    }

    fun onAdvertisingTokenSuccess() {
        Logger.d("Feature:", "UIDIntegration: UID token assignment complete")
        AdmonMediation.instance.mediation.trackId(
            "uid",
            "advertising_token",
            "", "success", "", ""
        )
    }

    fun onGenerateIdentityFailure(error: String) {
        Logger.d("Feature:", "UIDIntegration: UID generate identity failure $error")
        AdmonMediation.instance.mediation.trackId(
            "uid",
            "generate_identity",
            "", "fail", error, ""
        )
    }

    fun onGenerateIdentitySuccess(identityStatus: String) {
        Logger.d("Feature:", "UIDIntegration: UID generate identity success $identityStatus")
        AdmonMediation.instance.mediation.trackId(
            "uid",
            "generate_identity",
            "", "success", identityStatus, ""
        )
    }

    fun onInitialized() {
        AdmonMediation.instance.mediation.trackId(
            "uid",
            "init_status",
            "", "success", "", ""
        )
        AdmonMediation.instance.featureController.featurePlatform.updateUIDAdvertisingToken()
    }

    fun onProcessComplete() {
        if (AdmonMediation.instance.audioMediation.audioController.isOdeeoSdkInitPending) {
            // The flag is cleared before eligibility is updated, so later calls do nothing until
            // something sets the flag again.
            AdmonMediation.instance.audioMediation.audioController.isOdeeoSdkInitPending = false
            AdmonMediation.instance.audioMediation.audioController.updateAdsEligibility(
                AdmonMediation.instance.audioMediation.audioController.consentStatus
            )
        }
    }

    fun setUidTokenToNetworks() {
        if (!isFeatureEnabled() || !isValidUidTokenAvailable()) {
            Logger.d("Feature:", "UIDIntegration: Feature is off or token is not generated yet")
            return
        }

        // Each network code is checked on its own, but an exception from one platform call skips
        // every network after it.
        try {
            if (uidIntegrationRuntime.eligibleNetworks.contains("al")) {
                Logger.d("Feature:", "UIDIntegration: UID set for AppLovin")
                AdmonMediation.instance.featureController.featurePlatform.setUIDTokenAppLovin()
            }
            if (uidIntegrationRuntime.eligibleNetworks.contains("im")) {
                Logger.d("Feature:", "UIDIntegration: UID set for InMobi")
                AdmonMediation.instance.featureController.featurePlatform.setUIDTokenInMobi()
            }
            if (uidIntegrationRuntime.eligibleNetworks.contains("mf")) {
                Logger.d("Feature:", "UIDIntegration: UID set for MobileFuse")
                AdmonMediation.instance.featureController.featurePlatform.setUIDTokenMobileFuse()
            }
            if (uidIntegrationRuntime.eligibleNetworks.contains("fy")) {
                Logger.d("Feature:", "UIDIntegration: UID set for Fyber")
                AdmonMediation.instance.featureController.featurePlatform.setUIDTokenFyber()
            }
            if (uidIntegrationRuntime.eligibleNetworks.contains("pb")) {
                Logger.d("Feature:", "UIDIntegration: UID set for PubMatic")
                AdmonMediation.instance.featureController.featurePlatform.setUIDTokenPubMatic()
            }
            if (uidIntegrationRuntime.eligibleNetworks.contains("pr")) {
                Logger.d("Feature:", "UIDIntegration: UID set for Prebid")
                AdmonMediation.instance.featureController.featurePlatform.setUIDTokenPrebid()
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "UIDIntegration: Exception while setting UID token to networks", e)
        }
    }

    fun shouldWaitForUidToken(): Boolean {
        // True only on Android while the feature is on and no non-empty token exists yet.
        return MediationUtil.isAndroid() && isFeatureEnabled() && !isValidUidTokenAvailable()
    }

    override suspend fun updateEligibility() {
        Logger.d("Feature:", "UIDIntegration: updateEligibility")
        var isFeatureEligible = true
        val eligibilityFalseReason = StringBuilder()
        val eligibilityValue = StringBuilder()

        // Each failed check appends a tag to the reason and a matching entry to the value. For
        // example, no email and no consent give "user_email@consent@" and "@false@".
        if (AdmonMediation.instance.admonConfig.userEmail().isEmpty()) {
            isFeatureEligible = false
            eligibilityFalseReason.append("user_email@")
            eligibilityValue.append("@")
        }

        if (!AdmonMediation.instance.admonConfig.hasConsent()) {
            isFeatureEligible = false
            eligibilityFalseReason.append("consent@")
            eligibilityValue.append("${AdmonMediation.instance.admonConfig.hasConsent()}@")
        }

        // Lat users pass only when latFlag is exactly 1; any other value, including the default 0,
        // excludes them.
        if (AdmonMediation.instance.admonConfig.isLatUser() && uidIntegrationRuntime.latFlag != 1) {
            isFeatureEligible = false
            eligibilityFalseReason.append("lat_user@")
            eligibilityValue.append("${AdmonMediation.instance.admonConfig.isLatUser()}@")
        }

        FeatureHealth.checkEligibility("UIDIntegration", isFeatureEligible, eligibilityFalseReason.toString(), eligibilityValue.toString())

        // An ineligible result returns without touching isFeatureEnabled, so the flag keeps
        // whatever value it already had.
        if (!isFeatureEligible) {
            return
        }

        isFeatureEnabled = true
        Logger.d("Feature:", "UIDIntegration: feature enabled")
    }
}
