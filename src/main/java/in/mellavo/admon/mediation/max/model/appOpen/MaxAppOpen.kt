/*
 * Adapts a single app-open placement named "APP_OPEN" to FullScreenAdModelInterface on top of the
 * MAX platform held by maxController. The ad unit records live in the platform's name-to-unit and
 * id-to-name maps, and after each change to a unit it is written back with updateNameToAdUnitMap;
 * the class itself keeps only the isInitialized flag. The expected order is updateAdUnit to
 * register the unit id, then initializeAdUnits to check eligibility, create the ad object and
 * start the first load; isAvailable and show refuse until that has finished. Ad callbacks come in
 * pairs: the *Logic methods notify the mediation decision maker, and the *Properties methods
 * update counters and flags and trigger the next load. A failed load schedules another load with
 * exponential backoff.
 */
package `in`.mellavo.admon.mediation.max.model.appOpen

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.MediationHealth
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.model.FullScreenAdModelInterface
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitAo
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlin.math.min
import kotlin.math.pow

class MaxAppOpen(private val maxController: MaxController) : FullScreenAdModelInterface {
    /**
     * Set only at the end of a successful initializeAdUnits and never cleared here. isAvailable,
     * show, getLoadedAdUnitCount and getMaxLoadedRevenue all report nothing while it is false.
     */
    private var isInitialized: Boolean = false

    companion object {
        private const val TAG: String = "Mediation: Max:"
    }

    /**
     * The platform ad object is created only when maxController.checkAndVerifyAdUnit accepts the
     * unit id; otherwise the call does nothing and a later load has no object to work with.
     */
    private fun createAppOpenAdObj(adUnit: AdUnitAo?) {
        if (adUnit == null) {
            return
        }
        if (maxController.checkAndVerifyAdUnit(adUnit.adUnitId)) {
            maxController.maxPlatform.appOpenCreateAdObj(adUnit)
        }
    }

    /**
     * Creates the AdUnitAo for the APP_OPEN placement, or null if the name or ad unit id is not usable
     */
    private fun createAppOpenAdUnit(name: String?, adUnitId: String?): AdUnitAo? {
        var adUnit: AdUnitAo? = null
        Logger.d(TAG, "MaxAppOpen: createAppOpenAdUnit: name - $name adUnitId - $adUnitId")
        // An invalid name leaves adUnit at its initial null, and any valid name other than
        // "APP_OPEN" also gives null, so this class only ever builds a unit for that one
        // placement.
        if(MediationUtil.isValidString(name)) {
            if (name == "APP_OPEN") {
                if (!MediationUtil.isValidString(adUnitId)) {
                    return null
                }
                val placement = "app_open"

                adUnit = AdUnitAo(name, 4, 4, adUnitId!!, placement, 1)

            } else {
                adUnit = null
            }
        }
        return adUnit
    }

    private fun getAdUnitForName(adUnitName: String): AdUnitAo? {
        return maxController.maxPlatform.getAppOpenAdUnitForName(adUnitName)
    }

    private fun updateAdUnitIdToNameMap(adUnitId: String, name: String) {
        maxController.maxPlatform.updateAppOpenAdUnitIdToNameMap(adUnitId, name)
    }

    override fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return maxController.maxPlatform.getAppOpenAdUnitForAdUnitId(adUnitId)
    }

    /**
     * Revenue is scaled by 1000 for the CPM string. For example, a revenue of 0.002 gives
     * "AO-2.0", and a missing unit or missing revenue gives "AO-0.0".
     */
    override fun getCPMDataForAllAdUnits(): String {
        val adUnitObj: AdUnitAo? = this.getAdUnitForName("APP_OPEN")
        return "AO-" + (adUnitObj?.revenue?.times(1000) ?: 0.0)
    }

    override fun getLoadedAdUnitCount(): Int {
        return if (isAvailable("APP_OPEN")) 1 else 0
    }

    override fun getMaxApplicableAdUnits(): Int {
        return 1
    }

    /**
     * Reports the stored revenue only while an ad is actually available, so this is 0.0 before
     * initialization or after a display clears it.
     */
    override fun getMaxLoadedRevenue(): Double {
        var maxRevenue: Double = 0.0
        if (isAvailable("APP_OPEN")) {
            val adUnitObj: AdUnitAo? = this.getAdUnitForName("APP_OPEN")
            maxRevenue = adUnitObj?.revenue ?: 0.0
        }
        return maxRevenue
    }

    override fun getNameForAdUnitId(adUnitId: String): String? {
        return maxController.maxPlatform.getAppOpenNameForAdUnitId(adUnitId)
    }

    fun getNameToAdUnitMap(): HashMap<String, AdUnitAo?> {
        return maxController.maxPlatform.getAppOpenNameToAdUnitMap()
    }

    override fun getNumberOfAdUnitsInitialised(): Int {
        return 1
    }

    override fun hide(): Boolean {
        // App Open cannot be hidden
        return false
    }

    override fun initializeAdUnits() {
        // App-open eligibility is queried only when the config flag is on, and the same holds for
        // screen-transition eligibility. Either one being eligible is enough to proceed, and the
        // combined result is also reported to MediationHealth.
        val appOpenEnabled: Boolean = AdmonMediation.instance.admonConfig.mediationAppOpenEnabled()
        val appOpenEligibility = if (appOpenEnabled) maxController.maxFeatureControllerInstance.surfacingAppOpen.isAppOpenAdsEligibleInTheSession() else false
        val screenTransitionAdsEnabled = AdmonMediation.instance.admonConfig.featureScreenTransitionAdsEnabled()
        val screenTransitionAdEligible = if (screenTransitionAdsEnabled) AdmonMediation.instance.featureController.screenTransitionAds.featureEligibility else false

        MediationHealth.checkIntegration("APP_OPEN", appOpenEligibility || screenTransitionAdEligible)
        if (!appOpenEligibility && !screenTransitionAdEligible) {
            return
        }

        Logger.d(TAG, "MaxAppOpen: initialize")
        // Normally the unit already exists from updateAdUnit. The fallback tries to build it
        // without an id, and if that yields null it tracks an init failure and returns with
        // isInitialized still false.
        var placementData = getAdUnitForName("APP_OPEN")
        if (placementData == null) {
            Logger.w(TAG, "MaxAppOpen: adUnit not created till initialize")
            placementData = createAppOpenAdUnit("APP_OPEN", null)
            if (placementData == null) {
                Logger.w(TAG, "MaxAppOpen: App Open initialization skipped APP_OPEN")
                AdmonMediation.instance.mediation.trackAd("app_open", "app_open_init", "", "fail", "", "")
                return
            }
            updateNameToAdUnitMap(placementData.name, placementData)
            updateAdUnitIdToNameMap(placementData.adUnitId, placementData.name)
        }
        // The ad object has to exist before load asks the platform to load into it. isInitialized
        // is set last, so the first load runs while isAvailable and show still return false.
        createAppOpenAdObj(placementData)
        load("APP_OPEN")
        AdmonMediation.instance.mediation.trackAd("app_open", "app_open_init", "", "success", "", "")
        MediationHealth.checkInitialization("APP_OPEN")
        isInitialized = true
    }

    override fun isAvailable(placementName: String): Boolean {
        Logger.d(TAG, "MaxAppOpen: isAvailable: placement - $placementName")
        if (!isInitialized) {
            return false
        }
        val adUnit: AdUnitAo? = this.getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger.e(TAG, "MaxAppOpen: adUnit not present for app open in isAvailable $placementName")
            return false
        }
        // Both the local loaded flag and the platform's readiness check must agree before an ad
        // counts as available.
        return (adUnit.loaded && maxController.maxPlatform.appOpenIsReady(adUnit))
    }

    override fun load(placementName: String): Boolean {
        Logger.d(TAG, "MaxAppOpen: load: placement - $placementName")
        val adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger.e(TAG, "MaxAppOpen: adUnit not present for app open in load")
            return false
        }

        // A load already in flight and an ad already loaded both return true, so callers cannot
        // tell those cases apart from a newly started request.
        if (adUnit.loadInProgress == true) {
            Logger.d(TAG, "MaxAppOpen: App Open load already in progress")
            return true
        }
        if (adUnit.loaded == true) {
            Logger.d(TAG, "MaxAppOpen: App Open loaded already")
            return true
        }

        Logger.d(TAG, "MaxAppOpen: Calling to load app open")
        // The request count and timestamp are recorded and loadInProgress is set before the
        // platform call. If the platform refuses, only loadInProgress is rolled back; the
        // incremented count stays.
        adUnit.incRequestCount()
        adUnit.loadInProgress = true
        adUnit.setRequestTimeStamp()
        updateNameToAdUnitMap(adUnit.name, adUnit)
        AdmonMediation.instance.featureController.uidIntegration.setUidTokenToNetworks()
        if (!maxController.maxPlatform.appOpenLoad(adUnit)) {
            adUnit.loadInProgress = false
            updateNameToAdUnitMap(adUnit.name, adUnit)
            return false
        }

        val retry = if (adUnit.retryCount > 1) "retry" else "fresh"
        val value: String = retry + "@" + adUnit.cpmCeil + "@" + adUnit.cpmFloor
        val gData: String = adUnit.adUnitId + "@@@" + adUnit.requestCount
        AdmonMediation.instance.mediation.trackAdWithAdUnit(adUnit, "request", adUnit.adTimeSinceView.toString(), value, gData)


        return true
    }

    override fun onAdClickedLogic(adUnitName: String) {
        Logger.d(TAG, "MaxAppOpen: App Open clicked $adUnitName")
        // Uses the force-unwrapped decision maker, so this throws if singleMediationDecisionMaker
        // is null. The same holds for the other decision-maker callbacks.
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdClicked("APP_OPEN")
    }

    override fun onAdClickedProperties(adUnitName: String) {
        Logger.d(TAG, "MaxAppOpen: App Open clicked clicked property $adUnitName")
    }

    override fun onAdDisplayFailedLogic(adUnitName: String, error: String) {
        Logger.d(TAG, "MaxAppOpen: App Open view failed $adUnitName")
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdDisplayFailed("APP_OPEN", error)
    }

    override fun onAdDisplayFailedProperties(adUnitName: String) {
        Logger.d(TAG, "MaxAppOpen: App Open view failed property $adUnitName")
        var adUnit = getAdUnitForName(adUnitName)
        if (adUnit == null) {
            Logger.e(TAG, "MaxAppOpen: adUnit not present for app open in onAdDisplayedFailed")
            return
        }

        // Revenue is zeroed and loaded is cleared so load below does not stop at its
        // already-loaded check and the failed ad is no longer reported as available.
        adUnit.revenue = 0.0
        adUnit.loaded = false
        updateNameToAdUnitMap(adUnit.name, adUnit)



        // Falls back to the unit's own name when the callback supplies an invalid one, so the
        // reload still targets the stored placement.
        val name = if(!MediationUtil.isValidString(adUnitName)) { adUnit.name } else { adUnitName }
        resetInterpretedAdType()
        load(name)


    }

    override fun onAdDisplayedLogic(adUnitName: String) {
        Logger.d(TAG, "MaxAppOpen: App Open view $adUnitName")
        // Records that an app-open ad was shown and marks the screen after the app pause as
        // "appOpen" for the rest of the mediation flow.
        AdmonMediation.instance.applicationData.setAppOpenView(true)
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdDisplayed("APP_OPEN")
        maxController.maxFeatureControllerInstance.surfacingAppOpen.handleAppOpenAdShown()
        AdmonMediation.instance.mediation.mediationData.screenAfterAppPause = "appOpen"
    }

    override fun onAdDisplayedProperties(adUnitName: String) {
        Logger.d(TAG, "MaxAppOpen: AppOpen view property $adUnitName")
        var adUnit = getAdUnitForName(adUnitName)
        if (adUnit == null) {
            Logger.e(TAG, "MaxAppOpen: adUnit not present for AppOpen in onAdDisplayed")
            return
        }

        // Once an ad is shown it cannot be shown again, so loaded and revenue are cleared here.
        // The next load then starts only when onAdHiddenProperties runs.
        adUnit.revenue = 0.0
        adUnit.incViewCount()
        adUnit.loaded = false
        adUnit.setViewTimeStamp()
        updateNameToAdUnitMap(adUnit.name, adUnit)
    }

    override fun onAdHiddenLogic(adUnitName: String, waterfallName: String) {
        Logger.d(TAG, "MaxAppOpen: App Open hidden $adUnitName")
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdHidden("APP_OPEN")
    }

    override fun onAdHiddenProperties(adUnitName: String) {
        Logger.d(TAG, "MaxAppOpen: App Open hidden property $adUnitName")
        var adUnit = getAdUnitForName(adUnitName)
        if (adUnit == null) {
            Logger.e(TAG, "MaxAppOpen: adUnit not present for app open in onAdHiddenProperties")
            return
        }

        // Hiding the ad resets every placement's interpreted type and immediately requests the
        // next app-open ad.
        resetInterpretedAdType()
        load(adUnitName)
    }

    override fun onAdLoadFailed(adUnitId: String, error: String, waterfallName: String?) {
        Logger.d(TAG, "MaxAppOpen: App Open load failed $adUnitId")
        // Load failures arrive with the ad unit id rather than the placement name, so the unit is
        // resolved through the id-to-name lookup.
        val adUnit = getAdUnitForAdUnitId(adUnitId) as AdUnitAo?
        if (adUnit == null) {
            Logger.e(TAG, "MaxAppOpen: adUnit not present for app open in onAdLoadFailed")
            return
        }
        Logger.d(TAG, "MaxAppOpen: load fail placement name ${adUnit.name}")
        // The retry count is bumped before the delay is computed, so the first failure waits 2000
        // ms. A retryCount of 6 or more is clamped to 64000 ms.
        adUnit.incRetryCount()
        adUnit.loadInProgress = false
        adUnit.loaded = false
        updateNameToAdUnitMap(adUnit.name, adUnit)

        // Exponential backoff in milliseconds, capped at 2^6 seconds
        val delaySeconds = 1000 * 2.0.pow(min(6, adUnit.retryCount).toDouble()).toLong()


        // The scheduled task reports the retry count and the waterfall name, or an empty string
        // when there is none, and then calls load. If the task cannot be scheduled, only an error
        // is logged and no retry happens.
        ExecutorUtil.scheduleTask({

            val gData: String = adUnit.adUnitId + "@" + (waterfallName ?: "")
            AdmonMediation.instance.mediation.trackAdWithAdUnit(adUnit, "retry", "" + adUnit.retryCount, "", gData
            )
            load(adUnit.name)

        }, delaySeconds, {
            Logger.e(
                TAG,
                "Could not schedule retrying load",
                it,
            )
        })
    }

    override fun onAdLoaded(adUnitName: String) {
        Logger.d(TAG, "MaxAppOpen: App Open loaded $adUnitName")
        var adUnit = getAdUnitForName(adUnitName)
        if (adUnit == null) {
            Logger.e(TAG, "MaxAppOpen: adUnit not present for app open in onAdLoaded")
            return
        }

        Logger.d(TAG, "MaxAppOpen: loaded placement name ${adUnit.name}")
        // Resetting the retry count makes the backoff after the next failure start again from 2
        // seconds.
        adUnit.loadInProgress = false
        adUnit.resetRetryCount()
        updateNameToAdUnitMap(adUnit.name, adUnit)
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdLoaded("APP_OPEN")
    }

    override fun onUserRewardedLogic(adUnitName: String) {
        TODO("Not yet implemented")
    }

    override fun onUserRewardedProperties(adUnitName: String) {
        TODO("Not yet implemented")
    }

    override fun reload(placementName: String, reason: String) {
        // Reload is a no-op for app open ads
    }

    override fun resetInterpretedAdType() {
        // Sets gamePlacement back to 4 on every stored unit and writes each one back. Null entries
        // in the map are skipped.
        for (item in getNameToAdUnitMap()) {
            item.value?.let {
                it.gamePlacement = 4
                updateNameToAdUnitMap(it.name, it)
            }
        }
    }

    /**
     * An unknown placement name is ignored without logging.
     */
    override fun setInterpretedAdType(placementName: String, gamePlacement: Int) {
        var adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            return
        }
        adUnit.gamePlacement = gamePlacement
        updateNameToAdUnitMap(adUnit.name, adUnit)
    }

    override fun show(placementName: String): Boolean {
        Logger.d(TAG, "MaxAppOpen: show: placement - $placementName")
        if (!isInitialized) {
            return false
        }

        val adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger.e(TAG, "MaxAppOpen: adUnit not present for app open in show")
            return false
        }

        // A show request is tracked as "view_request" only when the platform accepts it, with
        // gData built as id@@@requestCount@gameViewRequestCount. A refused show is tracked as
        // "request_fail" and returns false.
        if (isAvailable(placementName)) {
            if (maxController.maxPlatform.appOpenShow(adUnit)) {
                val gData = adUnit.adUnitId + "@@@" + adUnit.requestCount + "@" + adUnit.gameViewRequestCount
                AdmonMediation.instance.mediation.trackAdWithAdUnit(adUnit, "view_request", "", "", gData)
                return true
            } else {
                AdmonMediation.instance.mediation.trackAdWithAdUnit(adUnit, "request_fail", "", "", "")
            }
            return false
        }

        Logger.e(TAG, "MaxAppOpen: ad is not ready to show $placementName")
        return false
    }

    override fun updateAdUnit(placementName: String, adUnitIds: List<String>) {
        // Only the first id in the list is used. The health check receives that id, or an empty
        // string when the list is empty, before the list is validated.
        MediationHealth.checkAdUnitsComputed(placementName, if(adUnitIds.isNotEmpty()) adUnitIds[0] else "")
        if (adUnitIds.isEmpty()) {
            Logger.w(TAG, "MaxAppOpen: AppOpen could not assign ad unit Id")
            return
        }

        Logger.d(TAG, "MaxAppOpen: updateAdUnit ${adUnitIds[0]}")
        // Writes the new unit into both platform maps, replacing any earlier unit registered under
        // the same name.
        val adUnit = createAppOpenAdUnit(placementName, adUnitIds[0])
        if (adUnit == null) {
            Logger.w(TAG, "MaxAppOpen: AppOpen could not assign ad unit Id")
            return
        }
        updateNameToAdUnitMap(adUnit.name, adUnit)
        updateAdUnitIdToNameMap(adUnit.adUnitId, adUnit.name)
    }

    fun updateNameToAdUnitMap(name: String, adUnit: AdUnitAo) {
        maxController.maxPlatform.updateAppOpenNameToAdUnitMap(name, adUnit)
    }
}
