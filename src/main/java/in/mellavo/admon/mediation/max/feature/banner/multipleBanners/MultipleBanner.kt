package `in`.mellavo.admon.mediation.max.feature.banner.multipleBanners

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

/**
 * This class is responsible for handling the following features
 * 1. Multiple Banner
 * 2. Tracking Fraction
 */
class MultipleBanner : FeatureInterface {
    // to store runtime and its variant id
    private val multipleBannerRuntime = MultipleBannerRuntime()
    var isFeatureEnabled = false
        private set

    val minMemoryAvailable: Int
        get() = multipleBannerRuntime.minMemoryAvailable
    val maxBannerAdUnits: Int
        get() = multipleBannerRuntime.maxBannerAdUnits
    val refreshInterval: Int
        get() = multipleBannerRuntime.refreshInterval
    val reloadInterval: Int
        get() = multipleBannerRuntime.reloadInterval
    val bannerThreshold: Int
        get() = multipleBannerRuntime.bannerThreshold

    override suspend fun initialize() {
        Logger.d("Mediation: Max: Feature:", "MultipleBanner: initialize")
        if (!loadRuntime()) { return }
        updateEligibility()
        // Tracking is drawn only for enabled users; others keep their stored flag.
        if(isFeatureEnabled) { updateEligibilityForTracking() } // updates the eligibility for the feature, only if the multi banner feature is enabled for the user
    }

    override fun loadRuntime(): Boolean {
        // runtime has to loaded from the following strings from admon config
        val bannerContinuityString = AdmonMediation.instance.admonConfig.getRuntime("admon_multiple_banner_cont")
        val bannerVariantString = AdmonMediation.instance.admonConfig.getRuntime("admon_multiple_banner_var")
        // if the strings are not valid then return false
        if(!MediationUtil.isValidString(bannerContinuityString) || !MediationUtil.isValidString(bannerVariantString)) { return false }
        // create the runtime string by joining the two strings with ##
        val runtimeStr = "$bannerContinuityString##$bannerVariantString"
        val loadedSuccess = multipleBannerRuntime.loadRuntime(runtimeStr)
        // check the runtime health
        FeatureHealth.checkRuntime("MultipleBanner", loadedSuccess, runtimeStr, multipleBannerRuntime.toString())
        return loadedSuccess
    }

    override suspend fun updateEligibility() {
        Logger.d("Mediation: Max: Feature:", "MultipleBanner: updateEligibility")

        // create a string to store the conditions that are being used to check the eligibility
        var conditionString = ""
        var conditionValueString = ""

        // check if the runtime is loaded of not
        var isEligible = if(multipleBannerRuntime.runtimeId < 0){
            conditionString += "runtime_variant@"
            conditionValueString += "${multipleBannerRuntime.runtimeId}@"
            false
        }else{
            true
        }

        // check the eligibility of the user based on the calendar day
        if(!FeatureUtil.isUserCalendarDayEligible(multipleBannerRuntime.eligibleDiff)) {
            conditionString += "calendar_day@"
            conditionValueString += "${AdmonMediation.instance.applicationData.calendarDay}@"
            isEligible = false
        }

        // check if the user is payer or not
        if(!FeatureUtil.isUserPayerFlagEligible(multipleBannerRuntime.payerFlag)) {
            conditionString += "payer_flag@"
            conditionValueString += "${AdmonMediation.instance.applicationData.payerStatus}@"
            isEligible = false
        }

        // check the health of the eligibility checks
        FeatureHealth.checkEligibility("MultipleBanner", isEligible, conditionString, conditionValueString)

        // if not eligible then return
        if(!isEligible) { return }
        // set the feature to be enabled
        isFeatureEnabled = true
        Logger.d("Mediation: Max: Feature:", "MultipleBanner: feature enabled")
    }

    fun shouldFireTrackingForFeature(): Boolean {
        // Only a drawn 1 fires; an undrawn -1 and a 0 both return false.
        return AdmonMediation.instance.mediation.mediationData.multipleBannerTrackingFlag == 1
    }

    private fun updateEligibilityForTracking() {
        val currentFraction = multipleBannerRuntime.trackingFraction

        Logger.d("Mediation: Max: Feature:", "MultipleBanner: updateEligibilityForTracking: flag - ${AdmonMediation.instance.mediation.mediationData.multipleBannerTrackingFlag}")

        // -1 means no flag has been drawn yet. Otherwise the earlier draw is kept, and a user's
        // tracking stays fixed while the configured fraction is unchanged.
        if (AdmonMediation.instance.mediation.mediationData.multipleBannerTrackingFlag != -1){
            // current fraction and set fraction are equal so no need to update
            val previousFraction = AdmonMediation.instance.mediation.mediationData.multipleBannerTrackingFraction
            if (currentFraction == previousFraction){ return }
        }

        // tracking flag not set yet or tracking fraction has changed, so update the tracking flag
        AdmonMediation.instance.mediation.mediationData.multipleBannerTrackingFraction = currentFraction

        // This draws from 0 to 100 inclusive, which is 101 values. A fraction of 0.3 passes for
        // draws 0..30, so 31 of 101. The currentFraction > 0 guard keeps a draw of 0 from passing
        // at fraction 0. A fraction of 1 or more always passes.
        val flagObject = (0..100).random()
        val flagTracking = if (currentFraction > 0 && flagObject / 100.0 <= currentFraction) 1
        else 0

        Logger.d("Mediation: Max: Feature:", "MultipleBanner: updateEligibilityForTracking: updated flag - ${flagTracking == 1}")

        AdmonMediation.instance.mediation.mediationData.multipleBannerTrackingFlag = flagTracking
    }
}
