/*
 * Holds one instance of each ad feature, all built when the controller is constructed, and drives
 * them in three stages. initialize loads stored feature data and starts the features the config
 * enables. The game-action methods turn the game's JSON payloads into typed feature calls, and the
 * lifecycle methods fan app and ad events out to the features. Most entry points return at once
 * until isInitialized is set, so those calls are dropped. The ad request, load, load-failure and
 * impression callbacks still reach historicalClient. Data for itAdsPersonalisation and p2EAdTuning
 * travels as one settings entry: loadData reads it, and onAppPause writes it through saveData.
 */
package `in`.mellavo.admon.feature

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AndroidFeaturePlatform
import `in`.mellavo.admon.FeaturePlatform
import `in`.mellavo.admon.UnifiedTracking
import `in`.mellavo.admon.adSources.prebid.PrebidManager
import `in`.mellavo.admon.feature.adsOnInactivity.AdsOnInactivity
import `in`.mellavo.admon.feature.banner.BannerFeatureController
import `in`.mellavo.admon.feature.banner.bannerPosition.BannerPosition
import `in`.mellavo.admon.feature.banner.bannerRequestTrackingFraction.BannerRequestTrackingFraction
import `in`.mellavo.admon.feature.brightSdk.BrightSdkController
import `in`.mellavo.admon.feature.forceClose.ForceClose
import `in`.mellavo.admon.feature.forceCloseV2.ForceCloseV2Controller
import `in`.mellavo.admon.feature.historicalClient.HistoricalClient
import `in`.mellavo.admon.feature.interstitial.InterstitialFeatureController
import `in`.mellavo.admon.feature.itAdsPersonalisation.ItAdsPersonalisation
import `in`.mellavo.admon.feature.latencyTracking.LatencyTracking
import `in`.mellavo.admon.feature.limitedAdTypesInit.LimitedAdTypesInit
import `in`.mellavo.admon.feature.memoryTracking.MemoryTracking
import `in`.mellavo.admon.feature.noAdsPricing.NoAdsPricing
import `in`.mellavo.admon.feature.p2eAdTuning.P2EAdTuning
import `in`.mellavo.admon.feature.screenTransitionAds.ScreenTransitionAds
import `in`.mellavo.admon.feature.soundTracking.SoundTracking
import `in`.mellavo.admon.feature.uidIntegration.UIDIntegration
import `in`.mellavo.admon.feature.video.RewardedVideoFeatureController
import `in`.mellavo.admon.feature.video.reducedRewardedVideo.ReducedRewardedVideo
import `in`.mellavo.admon.feature.video.rvCaching.RVCaching
import `in`.mellavo.admon.feature.w2eLetterRevealV2.W2eLetterRevealV2
import `in`.mellavo.admon.feature.wordMasterWithAds.WordMasterWithAds
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.CoroutineManager
import `in`.mellavo.admon.util.Logger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Owns the ad features: builds each one, initializes those the config turns on, and routes the
 * game's actions, the app lifecycle and the ad lifecycle of the mediation to them.
 */
class FeatureController {

    /**
     * Used by the ad callbacks even before initialize. It is given the database only when
     * DataBaseHelper is ready during initialize.
     */
    val historicalClient = HistoricalClient()
    val unifiedTracking = UnifiedTracking()
    /**
     * Always the Android implementation.
     */
    val featurePlatform: FeaturePlatform = AndroidFeaturePlatform()

    /**
     * Every feature is constructed here whatever the config says. initialize then decides which
     * ones get started.
     */
    val limitedAdTypesInit = LimitedAdTypesInit()
    val p2EAdTuning = P2EAdTuning()
    val itAdsPersonalisation = ItAdsPersonalisation()
    val screenTransitionAds = ScreenTransitionAds()
    val adsOnInactivity = AdsOnInactivity()
    val forceClose = ForceClose()
    val forceCloseV2 = ForceCloseV2Controller()
    val uidIntegration = UIDIntegration()
    val soundTracking = SoundTracking()
    val memoryTracking = MemoryTracking()
    val latencyTracking = LatencyTracking()
    val rewardedVideoFeatureController = RewardedVideoFeatureController()
    val bannerFeatureController = BannerFeatureController()
    val interstitialFeatureController = InterstitialFeatureController()
    val w2eLetterRevealV2 = W2eLetterRevealV2()
    val wordMasterWithAds = WordMasterWithAds()
    val noAdsPricing = NoAdsPricing()
    internal val brightSdkController = BrightSdkController()

    /**
     * Null until initialize, and stays null when the config turns Prebid off.
     */
    var prebidManager: PrebidManager? = null
        /**
         * Only initialize assigns it, so callers must use a null-safe call, as onAppPause and
         * onAppResume do.
         */
        private set

    /**
     * These forward to the sub-controllers, so callers get the instances those controllers own,
     * not copies.
     */
    val reducedRewardedVideo: ReducedRewardedVideo
        get() = rewardedVideoFeatureController.reducedRewardedVideo
    val rvCaching: RVCaching
        get() = rewardedVideoFeatureController.rvCaching
    val bannerPosition: BannerPosition
        get() = bannerFeatureController.bannerPosition
    val bannerRequestTrackingFraction: BannerRequestTrackingFraction
        get() = bannerFeatureController.bannerRequestTrackingFraction

    /**
     * The rewarded-video extras the game needs when a rewarded video shows.
     */
    val grantApprovedData: JsonObject
        get() = rewardedVideoFeatureController.getGrantApprovedData(buildJsonObject { })

    /**
     * Set only after every step of initialize has finished. If a step throws, the flag stays false
     * and a later call runs all the steps again.
     */
    var isInitialized = false
        private set
    /**
     * Serializes the save coroutines, so two saves never build or write the settings entry at the
     * same time.
     */
    private val saveDataLock = Mutex()

    suspend fun initialize() {
        if (isInitialized) return
        val dataBaseHelper = DataBaseHelper.instance
        // When the database is not ready, historicalClient, the stored feature data and the bright
        // SDK are skipped. Because the flag below is still set, later calls return early and these
        // are not retried for this controller.
        if (dataBaseHelper.isInitialized) {
            historicalClient.initialize(dataBaseHelper.database, dataBaseHelper.primitiveSettings)
            // Runs before any feature's initialize, so itAdsPersonalisation and p2EAdTuning
            // already hold their stored values when they start.
            loadData()
        }
        val config = AdmonMediation.instance.admonConfig
        if (config.featureLimitedAdTypesInit()) limitedAdTypesInit.initialize()
        if (config.featureUIDIntegration()) uidIntegration.initialize()
        if (config.featureSoundTracking()) soundTracking.initialize()
        if (config.featureMemoryTrackingEnabled()) memoryTracking.initialize()
        // Latency tracking, P2E and the interstitial, rewarded-video and banner controllers start
        // whatever the config says.
        latencyTracking.initialize()
        // P2E goes first: the interstitial and video extras are skipped while it is active.
        p2EAdTuning.initialize()
        if (config.featureItAdsPersonalisationEnabled()) itAdsPersonalisation.initialize()
        interstitialFeatureController.initialize()
        rewardedVideoFeatureController.initialize()
        bannerFeatureController.initialize()
        // One flag starts both force-close versions together.
        if (config.featureForceClose()) {
            forceClose.initialize()
            forceCloseV2.initialize()
        }
        if (config.featureScreenTransitionAdsEnabled()) screenTransitionAds.initialize()
        if (config.featureAdsOnInactivityEnabled()) adsOnInactivity.initialize()
        if (config.featureW2eLetterRevealV2Enabled()) w2eLetterRevealV2.initialize()
        if (config.featureWordMasterWithAdsEnabled()) wordMasterWithAds.initialize()
        if (config.featureNoAdsPricingEnabled()) noAdsPricing.initialize()
        // This is the only place prebidManager is assigned.
        if (config.featurePrebidEnabled()) {
            prebidManager = PrebidManager().also { it.initialize() }
        }
        // The bright SDK starts last, after every other feature.
        if (dataBaseHelper.isInitialized) initializeBrightSdk(dataBaseHelper)
        isInitialized = true
    }

    /**
     * Screen-transition ads run with the single mediation only.
     */
    fun updateFeatureEligibilityForMultiMediation() {
        // No isInitialized check, so this reset runs even before initialize.
        screenTransitionAds.resetFeatureEligibility()
    }

    /**
     * Each step takes the object returned by the step before, so the result carries what every
     * feature added, in this order, with the bright SDK last.
     */
    fun getSessionData(data: JsonObject): JsonObject {
        var sessionData = interstitialFeatureController.getSessionData(data)
        sessionData = rewardedVideoFeatureController.getSessionData(sessionData)
        sessionData = bannerFeatureController.getSessionData(sessionData)
        sessionData = itAdsPersonalisation.getSessionData(sessionData)
        sessionData = p2EAdTuning.getSessionData(sessionData)
        sessionData = w2eLetterRevealV2.getSessionData(sessionData)
        sessionData = wordMasterWithAds.getSessionData(sessionData)
        sessionData = noAdsPricing.getSessionData(sessionData)
        return brightSdkController.getSessionData(sessionData)
    }

    fun setAdSurfacingValuesReceived() {
        rewardedVideoFeatureController.setAdSurfacingValuesReceived()
    }

    // ================ Data store ================

    private fun loadData() {
        // With no stored entry, nothing is loaded and the features keep their defaults.
        val stored = DataBaseHelper.getFromSettings("ADMON_FEATURES_DATA_STORE") ?: return
        try {
            // Invalid JSON throws here and is logged. If p2EAdTuning.loadData throws,
            // itAdsPersonalisation has already loaded its part.
            val data = Json.parseToJsonElement(stored).jsonObject
            itAdsPersonalisation.loadData(data)
            p2EAdTuning.loadData(data)
        } catch (e: Exception) {
            Logger.e("Feature:", "FeatureController: could not load feature data", e)
        }
    }

    /**
     * Stores the features' data as {"itAdsPer": "<json>", "p2eAdTuning": "<json>"}.
     */
    fun saveData() {
        // Returns before the write happens, because the work runs in a coroutine from
        // CoroutineManager.
        CoroutineManager.launchDefault {
            saveDataLock.withLock {
                // Each feature puts its own serialized string into the map under its own key, and
                // the map becomes one JSON object of string values.
                val data = mutableMapOf<String, String>()
                itAdsPersonalisation.saveData(data)
                p2EAdTuning.saveData(data)
                val json = buildJsonObject { data.forEach { (key, value) -> put(key, JsonPrimitive(value)) } }
                DataBaseHelper.saveToSettings("ADMON_FEATURES_DATA_STORE", json.toString())
            }
        }
    }

    // ================ Game actions ================

    /**
     * Called with the screen data before the application data takes the new screen.
     */
    suspend fun onScreenChange(data: JsonObject) {
        if (!isInitialized) return
        // An event without currScreen is dropped.
        val curScreen = data["currScreen"]?.jsonPrimitive?.contentOrNull ?: return
        // The previous screen comes from applicationData, so this must run before applicationData
        // takes the new screen. Missing flags are passed as false.
        screenTransitionAds.onScreenChange(
            AdmonMediation.instance.applicationData.screen,
            data["isPopup"]?.jsonPrimitive?.booleanOrNull ?: false,
            curScreen,
            data["wasExpectingPopup"]?.jsonPrimitive?.booleanOrNull ?: false,
            data["isBlocked"]?.jsonPrimitive?.booleanOrNull ?: false,
            data["isTransitioning"]?.jsonPrimitive?.booleanOrNull ?: false
        )
    }

    /**
     * This overload has no payload and only notifies adsOnInactivity.
     */
    fun onScreenChange() {
        if (!isInitialized) return
        adsOnInactivity.onScreenChange()
    }

    /**
     * {"puzzleType": "main", "puzzleTime": seconds, "puzzleNum": n}
     */
    suspend fun onPuzzleClear(data: JsonObject) {
        if (!isInitialized) return
        val puzzleType = data["puzzleType"]?.jsonPrimitive?.contentOrNull ?: ""
        // A missing puzzleNum falls back to the puzzle applicationData holds. A missing puzzleTime
        // is passed as 0.
        val puzzleNumber = data["puzzleNum"]?.jsonPrimitive?.intOrNull ?: AdmonMediation.instance.applicationData.puzzle
        historicalClient.onPuzzleClear(puzzleType, data["puzzleTime"]?.jsonPrimitive?.longOrNull ?: 0L, puzzleNumber)
        itAdsPersonalisation.onPuzzleClear(puzzleType)
        screenTransitionAds.onPuzzleClear(puzzleType)
        rewardedVideoFeatureController.onPuzzleClear()
        brightSdkController.onPuzzleClear(puzzleNumber)
    }

    fun onPopupDismissed(data: JsonObject) {
        if (!isInitialized) return
        rewardedVideoFeatureController.onPopupDismissed(data)
        // The toaster close fires whenever the key is present, whatever its value.
        if (data.containsKey("toasterClick")) adsOnInactivity.onToasterClose(data)
    }

    /**
     * {"price": usd, "isSubscription": bool, "isNoAds": bool}
     */
    fun onPurchase(data: JsonObject) {
        if (!isInitialized) return
        // A missing price counts as 0.0, and missing flags count as false.
        historicalClient.updateUserPurchase(
            data["price"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
            data["isSubscription"]?.jsonPrimitive?.booleanOrNull ?: false,
            data["isNoAds"]?.jsonPrimitive?.booleanOrNull ?: false
        )
        // Any purchase call marks the user as a payer, even one with price 0.
        AdmonMediation.instance.applicationData.updatePayerStatus(true)
    }

    /**
     * {"adType": 1, "shown": false}: an interstitial opportunity of the game that showed no ad.
     */
    fun onAdOpportunity(data: JsonObject) {
        if (!isInitialized) return
        // An event without a readable adType is dropped. {"adType": 1} with no "shown" counts as
        // not shown and reaches P2E.
        val adType = data["adType"]?.jsonPrimitive?.intOrNull ?: return
        val shown = data["shown"]?.jsonPrimitive?.booleanOrNull ?: false
        if (adType == 1 && !shown) p2EAdTuning.onGameSideITDisplayFailed()
    }

    /**
     * {"type": event, ...}: the bright SDK popup, wallet and opt-in events of the game.
     */
    suspend fun onBrightSdkAction(data: JsonObject) {
        if (!isInitialized) return
        // The helpers give 0, false or "" for a missing or unreadable key. A missing type
        // therefore lands in the else branch and is logged.
        fun int(key: String) = data[key]?.jsonPrimitive?.intOrNull ?: 0
        fun bool(key: String) = data[key]?.jsonPrimitive?.booleanOrNull ?: false
        fun str(key: String) = data[key]?.jsonPrimitive?.contentOrNull ?: ""
        when (str("type")) {
            "cashGrant" -> brightSdkController.onCashGrant(int("amount"), bool("success"))
            "cashDeduct" -> brightSdkController.onCashDeduct(int("amount"), bool("success"))
            "walletBalanceUpdate" -> {
                // The balance is read as a Long, while the other amounts here are Ints. The same
                // value goes to both historicalClient and the bright SDK.
                val balance = data["balance"]?.jsonPrimitive?.longOrNull ?: 0L
                historicalClient.onWalletBalanceUpdate(balance)
                brightSdkController.onWalletBalanceUpdate(balance)
            }
            "popUpView" -> brightSdkController.onPopUpView(str("popupType"), str("source"))
            "popUpClose" -> brightSdkController.onPopUpClose(str("popupType"), str("source"))
            "optInAccept" -> brightSdkController.onOptInAccept(int("balanceUpdate"))
            "optInDecline" -> brightSdkController.onOptInDecline(int("balanceUpdate"))
            "optOutAccept" -> brightSdkController.onOptOutAccept(int("balanceUpdate"))
            "optOutDecline" -> brightSdkController.onOptOutDecline(int("balanceUpdate"))
            "clickOnLink" -> brightSdkController.onClickOnLink(str("linkType"))
            else -> Logger.e("Feature:", "FeatureController: unknown bright sdk action $data")
        }
    }

    fun onUserInteraction() {
        if (!isInitialized) return
        adsOnInactivity.onUserInteraction()
    }

    suspend fun onRuntimeUpdated() {
        if (!isInitialized) return
        bannerFeatureController.onRuntimeUpdated()
    }

    fun onPayerStatusUpdate() {
        if (!isInitialized) return
        // The feature flag is checked again because screenTransitionAds may never have been
        // initialized.
        if (AdmonMediation.instance.admonConfig.featureScreenTransitionAdsEnabled()) screenTransitionAds.onPayerStatusUpdate()
    }

    // ================ App lifecycle ================

    suspend fun onAppPause(onActualPause: Boolean) {
        if (!isInitialized) return
        // The session data goes to historicalClient only on an actual pause. The other features
        // hear about every pause.
        if (onActualPause) historicalClient.onAppPause(AdmonMediation.instance.applicationData.getSessionData())
        adsOnInactivity.onAppPause()
        p2EAdTuning.onAppPause()
        screenTransitionAds.onAppPause()
        brightSdkController.onAppPause()
        prebidManager?.onAppPause()
        // Queued after the features' pause handlers have run, so the save holds their state at
        // pause time.
        saveData()
    }

    fun onAppResume(onActualResume: Boolean) {
        if (!isInitialized) return
        // Both force-close and P2E hear about every resume; the bright SDK hears only about actual
        // resumes.
        forceClose.onAppResume()
        adsOnInactivity.onAppResume()
        p2EAdTuning.onAppResume()
        if (onActualResume) brightSdkController.onAppResume()
        prebidManager?.onAppResume()
    }

    // ================ Ad lifecycle (the single mediation) ================

    fun onAdRequest(adUnitName: String) {
        // No isInitialized check, so requests made before initialize are still recorded.
        historicalClient.onAdRequest(adUnitName)
    }

    fun onAdLoaded(adUnit: AdUnit) {
        historicalClient.onAdLoaded(adUnit.name)
        // historicalClient records every load. adsOnInactivity hears about loads only after
        // initialize.
        if (isInitialized) adsOnInactivity.onAdLoaded(adUnit.name)
    }

    fun onAdLoadFailed(adUnit: AdUnit) {
        historicalClient.onAdLoadFailed(adUnit.name)
    }

    fun onAdDisplayed(adUnit: AdUnit) {
        // Ad units with mediationAdType 2 are skipped entirely here, including force close.
        if (!isInitialized || adUnit.mediationAdType == 2) return
        forceClose.onAdDisplayed(adUnit.gamePlacement, adUnit.loadedNetwork, adUnit.mediationAdType, adUnit)
        // Placements 8 and 9 use the back-to-back shown count as the ad index; every other
        // placement uses 0. For example, placement 9 with a count of 1 gives index 1.
        val adIndex = if (adUnit.gamePlacement == 8 || adUnit.gamePlacement == 9) AdmonMediation.instance.applicationData.backToBackShownCount else 0
        forceCloseV2.forceCloseCurrentAd(adUnit, adIndex)
        // P2E closes the ad only while it is active.
        if (p2EAdTuning.isP2EActive()) p2EAdTuning.closeCurrentAd(adUnit.mediationAdType)
        when (adUnit.gamePlacement) {
            1 -> itAdsPersonalisation.resetParameters()
            7 -> screenTransitionAds.onAdDisplayed()
        }
    }

    fun onAdDisplayFailed(adUnit: AdUnit) {
        if (!isInitialized) return
        // Only placement 10 reports display failures, and only to adsOnInactivity.
        if (adUnit.gamePlacement == 10) adsOnInactivity.onAdDisplayFailed()
    }

    fun onAdClicked(adUnit: AdUnit, mediationSource: Int) {
        if (!isInitialized) return
        Logger.d("Feature:", "FeatureController: onAdClicked ${adUnit.name} from source $mediationSource")
        // Both force-close versions hear every click. P2E hears only about clicks on placement 1.
        forceClose.onAdClicked()
        forceCloseV2.onFullScreenAdClicked()
        if (adUnit.gamePlacement == 1) p2EAdTuning.onITAdClicked()
    }

    fun onAdHidden(adUnit: AdUnit) {
        if (!isInitialized) return
        // Both force-close versions hear about every hidden ad. P2E and adsOnInactivity hear only
        // about their own placements.
        forceClose.onAdHidden()
        forceCloseV2.onAdHidden()
        if (adUnit.gamePlacement == 1) p2EAdTuning.onITAdHidden()
        if (adUnit.gamePlacement == 10) adsOnInactivity.onAdHidden()
    }

    fun onUserRewarded() {
        if (!isInitialized) return
        // Both force-close versions are told of the reward; no other feature is.
        forceClose.onUserRewarded()
        forceCloseV2.onUserRewarded()
    }

    /**
     * revenue is the impression's revenue in USD.
     */
    fun onImpressionReceived(adUnit: AdUnit, revenue: Double, mediationSource: Int, multiplier: Double) {
        // No isInitialized check. Revenue and multiplier are passed on unchanged with the ad
        // unit's type and placement.
        historicalClient.onImpressionReceived(
            adUnit.name, adUnit.mediationAdType, adUnit.gamePlacement, mediationSource, revenue, multiplier
        )
    }
}
