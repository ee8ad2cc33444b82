/*
 * Connects the game-facing mediation interface to the SDK wrappers (MaxAds, AdmobAds, PrebidAds,
 * OdeeoAds, AudioMobAds and the post-bid source) and to the per-type placement controllers and ad
 * unit models. Outbound calls such as checkAndShowAd, sendRequestForAdUnit and isAdAvailable first
 * resolve an ad unit by name through the models, then switch on its integer mediationSource. SDK
 * callbacks (load, display, hide, click, revenue) come back by ad unit name and fan out to
 * tracking, feature controllers, the controller picked by gamePlacement, and the game listeners.
 * Start-up runs initialize once, tries eligible SDKs in list order until one starts, and then
 * brings up the controllers on the first SDK init callback or after a 30 second delay, whichever
 * reaches checkAndInitAdTypeControllers first. Per-unit state (loaded, loadInProgress, revenue,
 * gamePlacement) is shared between the request, show and callback paths, so those paths must set
 * and clear it in step.
 */
package `in`.mellavo.admon.multiMediation

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adSources.admob.AdmobAds
import `in`.mellavo.admon.adSources.max.MaxAds
import `in`.mellavo.admon.adSources.prebid.PrebidAds
import `in`.mellavo.admon.feature.customAdapter.CustomAdapterController
import `in`.mellavo.admon.feature.customAdapter.networks.ExternalCustomAdapterController
import `in`.mellavo.admon.mediation.MediationDecisionMaker
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.model.adUnitModel.AdUnitIt
import `in`.mellavo.admon.model.adUnitModel.AdUnitRv
import `in`.mellavo.admon.multiMediation.abInfra.AbInfra
import `in`.mellavo.admon.multiMediation.adTypeModels.AppOpenModel
import `in`.mellavo.admon.multiMediation.adTypeModels.AudioAdRewardedModel
import `in`.mellavo.admon.multiMediation.adTypeModels.AudioAdSkippableModel
import `in`.mellavo.admon.multiMediation.adTypeModels.BannerModel
import `in`.mellavo.admon.multiMediation.adTypeModels.InterstitialModel
import `in`.mellavo.admon.multiMediation.adTypeModels.RewardedModel
import `in`.mellavo.admon.multiMediation.audio.audioMobAds.AudioMobAds
import `in`.mellavo.admon.multiMediation.audio.odeeo.OdeeoAds
import `in`.mellavo.admon.multiMediation.placementController.appOpenController.AppOpenController
import `in`.mellavo.admon.multiMediation.placementController.audioController.AudioCachingController
import `in`.mellavo.admon.multiMediation.placementController.bannerController.BannerController
import `in`.mellavo.admon.multiMediation.placementController.interstitialController.InterstitialController
import `in`.mellavo.admon.multiMediation.placementController.midPuzzleController.MidPuzzleController
import `in`.mellavo.admon.multiMediation.placementController.rewardedController.RewardedController
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

/**
 * Routes show, load and callback traffic to each SDK wrapper by mediationSource code. Controllers
 * and models are created on first access and each receives this instance; the getters are
 * synchronized, as the game's thread and the workers ask for them at once during start-up.
 */
class MultiMediationDecisionMaker private constructor() :
    MediationDecisionMaker {

    /**
     * Backing slot for maxAds, null until the first read; mediationSource code 1 is routed to this
     * wrapper in every switch below that handles code 1.
     */
    private var maxxAds: MaxAds? = null
    val maxAds: MaxAds
        @Synchronized get() {
            // The null check and the creation both run under the instance lock taken by
            // @Synchronized, so two threads reading at once get the same wrapper, and later reads
            // return the stored one.
            return maxxAds ?: MaxAds(this).also { maxxAds = it }
        }

    /**
     * Backing slot for adMobAds; code 5 is routed here, and the preload checks in onAdLoadFailed
     * and checkAndReloadAdUnit also read this wrapper.
     */
    private var adMobbAds: AdmobAds? = null
    val adMobAds: AdmobAds
        @Synchronized get() {
            return adMobbAds ?: AdmobAds(this).also { adMobbAds = it }
        }

    /**
     * Backing slot for prebidAds; code 6 is routed here for show, load, init and banner hiding.
     */
    private var prebiddAds: PrebidAds? = null
    val prebidAds: PrebidAds
        @Synchronized get() {
            return prebiddAds ?: PrebidAds(this).also { prebiddAds = it }
        }

    /**
     * Starts as true; grantConsent sets it to true and revokeConsent sets it to false, each from a
     * launched block and before calling initialize.
     */
    var consentStatus: Boolean = true

    private var _bannerController: BannerController? = null
    val bannerController: BannerController
        @Synchronized get() {
            return _bannerController ?: BannerController(this).also { _bannerController = it }
        }

    private var _interstitialController: InterstitialController? = null
    val interstitialController: InterstitialController
        @Synchronized get() {
            return _interstitialController ?: InterstitialController(this)
                .also { _interstitialController = it }
        }

    private var _rewardedController: RewardedController? = null
    val rewardedController: RewardedController
        @Synchronized get() {
            return _rewardedController ?: RewardedController(this)
                .also { _rewardedController = it }
        }

    private var _midPuzzleController: MidPuzzleController? = null
    val midPuzzleController: MidPuzzleController
        @Synchronized get() {
            return _midPuzzleController ?: MidPuzzleController(this)
                .also { _midPuzzleController = it }
        }

    /**
     * Unlike the other controllers, the app-open controller is built without a reference back to
     * this instance.
     */
    private var _appOpenController: AppOpenController? = null
    val appOpenController: AppOpenController
        @Synchronized get() {
            return _appOpenController ?: AppOpenController()
                .also { _appOpenController = it }
        }

    private var _audioCachingController: AudioCachingController? = null
    /**
     * The declared type is nullable to match the interface, but this getter creates an instance
     * when none is stored, so the ?. calls in this class reach a real controller.
     */
    override val audioCachingController: AudioCachingController?
        @Synchronized get() {
            return  _audioCachingController ?: AudioCachingController(this)
                .also { _audioCachingController = it }
        }

    private var _bannerAdModel: BannerModel? = null
    val bannerAdModel: BannerModel
        @Synchronized get() {
            return _bannerAdModel ?: BannerModel(this).also { _bannerAdModel = it }
        }

    private var _interstitialModel: InterstitialModel? = null
    val interstitialModel: InterstitialModel
        @Synchronized get() {
            return _interstitialModel ?: InterstitialModel(this).also { _interstitialModel = it }
        }

    private var _rewardedModel: RewardedModel? = null
    val rewardedModel: RewardedModel
        @Synchronized get() {
            return _rewardedModel ?: RewardedModel(this).also { _rewardedModel = it }
        }

    private var _audioAdRewardedModel: AudioAdRewardedModel? = null
    /**
     * The two audio models and the app-open model are created with no back-reference, unlike the
     * banner, interstitial and rewarded models.
     */
    override val audioAdRewardedModel: AudioAdRewardedModel
        @Synchronized get() {
            return _audioAdRewardedModel ?: AudioAdRewardedModel().also { _audioAdRewardedModel = it }
        }

    private var _audioAdSkippableModel: AudioAdSkippableModel? = null
    override val audioAdSkippableModel: AudioAdSkippableModel
        @Synchronized get() {
            return _audioAdSkippableModel ?: AudioAdSkippableModel().also { _audioAdSkippableModel = it }
        }

    private var _appOpenModel: AppOpenModel? = null
    val appOpenModel: AppOpenModel
        @Synchronized get() {
            return _appOpenModel ?: AppOpenModel().also {
                _appOpenModel = it
            }
        }

    /**
     * Volatile so that a write made on one thread (a launched block or an SDK init callback) is
     * seen by the checks in checkAndInitAdTypeControllers and onMediationSdkInitialized on
     * another.
     */
    @Volatile
    var controllerInitStarted = false

    /**
     * Set at the start of initialize, so later consent calls change consentStatus but do not
     * repeat AB loading or SDK start-up.
     */
    private var isInitialized = false
    var userId: String? = ""
    /**
     * Becomes true when an ad of mediationAdType 1, 3 or 4 is displayed and false when such an ad
     * is hidden or fails to display; the private setter keeps those callbacks as the only writers.
     */
    var isAnyFullScreenAdPlaying: Boolean = false
        private set
    /**
     * Written only by onAppPause and onAppResume; read by callers through getIsAppPaused.
     */
    private var isAppPaused = false

    fun getIsAppPaused(): Boolean {
        return isAppPaused
    }

    fun addBannerToFlutterView() {}
    /**
     * adType 1 checks for an interstitial unit and 3 for a rewarded one; other values fall through
     * to false. The name list is the union of both controllers' eligible units, and a unit
     * qualifies when its name starts with "AM" and contains "IT" or "RV", for example "AM_IT_1"
     * for adType 1. No "AM" in the eligible mediation list means false before any list is built.
     */
    fun admobEnabledForAdType(adType: Int): Boolean {
        if (!MultiMediationEligibility.instance.eligibleMediationList.contains("AM")) return false

        val eligibleAdUnits: MutableList<String> = ArrayList()
        eligibleAdUnits.addAll(interstitialController.eligibleAdUnits)
        eligibleAdUnits.addAll(rewardedController.eligibleAdUnits)
        when (adType) {
            1 -> if (eligibleAdUnits.isNotEmpty()) {
                for (k in eligibleAdUnits) {
                    if (k.contains("IT") && (k.startsWith("AM"))) {
                        return true
                    }
                }
            }

            3 -> if (eligibleAdUnits.isNotEmpty()) {
                for (k in eligibleAdUnits) {
                    if (k.contains("RV") && (k.startsWith("AM"))) {
                        return true
                    }
                }
            }
        }
        return false
    }

    fun checkAndInitAdTypeControllers() {
        // The flag is set before the work is launched, so a call arriving after it is set returns
        // at once; the delayed call from initializeEligibleMediation and the SDK init callback
        // both end up here.
        if (controllerInitStarted) return
        controllerInitStarted = true

        // The banner, interstitial and rewarded controllers are initialized in that order, and the
        // custom adapter load, which reads the variant from each of the three, runs only after
        // those three calls have returned.
        ExecutorUtil.launchDefault {
            bannerController.initialize()
            interstitialController.initialize()
            rewardedController.initialize()
            val audioSurfacingEligibility =
                AdmonMediation.instance.audioMediation.audioController.audioFeatureController.getAudioSurfacingEligibility()
            if (AdmonMediation.instance.admonConfig.featureCustomAdapterEnabled()) {
                CustomAdapterController.instance.loadCustomAdapterData(
                    AdmonMediation.instance.admonConfig.gameId(),
                    MediationUtil.getEnvString(),
                    AdmonMediation.instance.applicationData.firstSessionOfTheDay,
                    bannerController.getVariant(),
                    interstitialController.variant,
                    rewardedController.variant,
                    AdmonMediation.instance.mediation.getConsentStatus()
                )
            }

            // The audio surfacing eligibility read before the custom adapter step is reported here
            // together with two false flags.
            AdmonMediation.instance.featureController.unifiedTracking.multiMedPlacementTypeInfo(
                false,
                false,
                audioSurfacingEligibility
            )
        }
    }

    override fun checkAndShowAd(adUnitName: String, gamePlacement: Int): Boolean {
        Logger.d("MultiMediation:", "DM: showAdUnitForAdUnitName: $adUnitName")
        // An unknown name skips everything and returns false; no tracking is sent for it.
        val adUnit = getAdUnitForAdUnitName(adUnitName)
        adUnit?.let {
            val mediationSource: Int = it.mediationSource
            // The display, click and hide callbacks route by adUnit.gamePlacement, so the
            // placement is set before the SDK is asked to show the unit.
            it.resetGamePlacement()
            adUnit.gamePlacement = gamePlacement
            Logger.d("MultiMediation:", "DM: sending show call: " + adUnit.name)
            var adShowStatus = false

            // Codes map 1 to MaxAds, 2 to OdeeoAds, 3 to the post-bid source looked up by name, 5
            // to AdmobAds, 6 to PrebidAds and 7 to AudioMobAds; code 4 and unknown codes count as
            // a failed show.
            adShowStatus = when (mediationSource) {
                1 -> maxAds.showAd(adUnit)
                2 -> OdeeoAds.showAnyAdUnitAvailable(adUnit)
                3 -> AdmonMediation.instance.mediation.postBidAds.showAnyAdUnitAvailable(adUnitName)
                5 -> adMobAds.showAd(adUnit)
                6 -> prebidAds.showAd(adUnit)
                7 -> AudioMobAds.showAnyAdUnitAvailable(adUnit)
                else -> false
            }
            // On success the unit is marked not loaded with revenue 0.0, so
            // getAdUnitIdWithBestLoadedCpm stops picking it and sendRequestForAdUnit will accept a
            // new load for it.
            if (adShowStatus) {
                AdmonMediation.instance.featureController.unifiedTracking.viewRequest(adUnit)
                adUnit.revenue = 0.0
                adUnit.loaded = false
                adUnit.gamePlacement = gamePlacement
                return true
            } else {
                // On failure the placement is cleared again, so later callbacks for this unit are
                // not routed to the placement that asked to show it.
                adUnit.resetGamePlacement()
            }
        }
        return false
    }

    override fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        // Names and ids that fail MediationUtil.isValidString return null. Otherwise the lookup
        // goes banner, interstitial, rewarded and then app open, and the first match wins; the two
        // audio models are not searched by id.
        if (!MediationUtil.isValidString(adUnitId)) return null
        return bannerAdModel.getAdUnitForAdUnitId(adUnitId)
            ?: (interstitialModel.getAdUnitForAdUnitId(adUnitId)
                ?: (rewardedModel.getAdUnitForAdUnitId(adUnitId) ?: appOpenModel.getAdUnitForAdUnitId(
                    adUnitId
                )))
    }

    override fun getAdUnitForAdUnitName(adUnitName: String): AdUnit? {
        // Every callback in this class resolves its unit through this chain, so when the same name
        // exists in two models the earlier one in the order banner, interstitial, rewarded, app
        // open, rewarded audio, skippable audio is used.
        if (!MediationUtil.isValidString(adUnitName)) return null
        return bannerAdModel.getAdUnitForName(adUnitName)
            ?: (interstitialModel.getAdUnitForName(adUnitName)
                ?: (rewardedModel.getAdUnitForName(adUnitName)
                    ?: (appOpenModel.getAdUnitForName(adUnitName)
                        ?: (audioAdRewardedModel.getAdUnitForName(adUnitName)
                            ?: audioAdSkippableModel.getAdUnitForName(adUnitName)))))
    }

    /**
     * Placement 1 scans interstitial units, 2 banners and 3 rewarded; any other placement returns
     * an empty string. Only loaded units with revenue strictly above the running maximum (starting
     * at 0.0) are taken, so zero revenue never wins and ties keep the first unit seen. Example:
     * loaded 0.5, unloaded 0.8 and loaded 0.3 give the id of the 0.5 unit.
     */
    override fun getAdUnitIdWithBestLoadedCpm(gamePlacement: Int): String {
        var maxRevenue = 0.0
        var adUnitId = ""
        val adUnitList: Collection<AdUnit?> = when (gamePlacement) {
            1 -> interstitialModel.getNameToAdUnitMap().values
            2 -> bannerAdModel.nameToAdUnitMap.values
            3 -> rewardedModel.getNameToAdUnitMap().values
            else -> emptyList()
        }

        for (adUnit: AdUnit? in adUnitList) {
            if (adUnit != null && adUnit.loaded) {
                val adRevenue = adUnit.revenue
                if (adRevenue > maxRevenue) {
                    maxRevenue = adRevenue
                    adUnitId = adUnit.adUnitId
                }
            }
        }
        return adUnitId
    }

    override fun getAdUnitNamesForAdType(adType: String): List<String> {
        val adUnits: MutableList<String> = ArrayList()
        // Matches the upper-case type strings exactly; any other string yields an empty list. The
        // names come from the ad units stored as values rather than from the map keys.
        when (adType) {
            "BANNER" -> {
                for (entry in bannerAdModel.nameToAdUnitMap.entries) {
                    adUnits.add(entry.value.name)
                }
            }

            "REWARDED" -> {
                for (entry in rewardedModel.getNameToAdUnitMap().entries) {
                    adUnits.add(entry.value.name)
                }
            }

            "INTERSTITIAL" -> {
                for (entry in interstitialModel.getNameToAdUnitMap().entries) {
                    adUnits.add(entry.value.name)
                }
            }
        }
        return adUnits
    }

    fun getAdUnitRankForPlacement(adType: Int, adUnitName: String): String {
        try {
            val adUnit: AdUnit = getAdUnitForAdUnitName(adUnitName) ?: return ""
            val adUnits = getSortedCpmArray(adType, true)
            if (adUnits.isEmpty()) return ""
            var adUnitRank = ""
            for (i in adUnits.indices) {
                val temp = adUnits[i].split(":").toTypedArray()
                if (temp.size == 2) {
                    if (temp[0] == adUnit.name) {
                        if (temp[1].toDouble() > 0) {
                            adUnitRank = (i + 1).toString()
                        }
                        break
                    }
                }
            }
            return adUnitRank
        } catch (e: Exception) {
            Logger.e("MultiMediation:",  "Exception occurred", e)
            return ""
        }
    }

    /**
     * Joins the map keys with ":", for example "IT_A:IT_B"; note that 2 is banner, 1 interstitial
     * and 3 rewarded, and other types give an empty string.
     */
    fun getAdUnitsForAdType(adType: Int): String {
        val adUnits: MutableList<String> = when (adType) {
            2 -> bannerAdModel.nameToAdUnitMap.keys.toMutableList()
            1 -> interstitialModel.getNameToAdUnitMap().keys.toMutableList()
            3 -> rewardedModel.getNameToAdUnitMap().keys.toMutableList()
            else -> ArrayList()
        }
        return adUnits.joinToString(":")
    }

    /**
     * Returns 1.0 for every ad unit, so a CPM multiplied by it is unchanged.
     */
    fun getCpmComparisonMultiplier(adUnit: AdUnit): Double {
        return 1.0
    }

    /**
     * Same type numbering as getAdUnitsForAdType; the eligible names come from the controllers,
     * not the models, and an unknown type gives an empty string.
     */
    fun getEligibleAdUnitNamesForPlacement(adType: Int): String {
        var eligibleAdUnits: List<String?> = ArrayList()
        when (adType) {
            2 -> eligibleAdUnits = bannerController.getEligibleAdUnitNames()
            1 -> eligibleAdUnits = interstitialController.getEligibleAdUnitNames()
            3 -> eligibleAdUnits = rewardedController.eligibleAdUnitNames
        }
        return eligibleAdUnits.joinToString(":")
    }

    /**
     * Code 3 reads the post-bid source's isInitialized flag; code 4 and unknown codes report
     * false.
     */
    override fun getInitStatusOfSource(mediationSource: Int): Boolean {
        when (mediationSource) {
            1 -> return maxAds.getSdkInitStatus()
            2 -> return OdeeoAds.getIsSdkInitialized()
            3 -> return AdmonMediation.instance.mediation.postBidAds.isInitialized
            5 -> return adMobAds.getSdkInitStatus()
            6 -> return prebidAds.getSdkInitStatus()
            7 -> return AudioMobAds.getIsSdkInitialized()
            else -> return false
        }
    }

    /**
     * Controllers report CPM, the price per thousand impressions, so dividing by 1000 gives the
     * value of one impression: a 2.5 CPM returns 0.0025. Placements other than 1 and 3 return 0.0.
     */
    override fun getMaxLoadedRevenueForGamePlacement(gamePlacement: Int): Double {
        var revenue = 0.0
        when (gamePlacement) {
            1 -> revenue = interstitialController.getMaxItPlacementCpm()
            3 -> revenue = rewardedController.maxRvPlacementCpm
        }
        return (revenue / 1000)
    }

    /**
     * Both thresholds come from the rewarded controller's rvCachingV3: placement 1 reads its
     * interstitial threshold and placement 3 its own. Other placements give 0.0, so although the
     * return type is nullable this method returns a number in every case.
     */
    suspend fun getReloadCpmThreshold(gamePlacement: Int): Double? {
        var revenue = 0.0
        when (gamePlacement) {
            1 -> revenue =
                rewardedController.rvCachingV3.reloadCpmThresholdForIt
            3 -> revenue =
                rewardedController.rvCachingV3.reloadCpmThreshold
        }
        return revenue
    }

    /**
     * Keeps the controller's order and drops names that no model resolves. Each entry is
     * "name:cpm" with the CPM formatted by toNonScientificString, which is the form
     * getAdUnitRankForPlacement and getTotalLoadedAdUnits split on ":" and parse. An unknown type,
     * or a null list from the controller, gives an empty array.
     */
    fun getSortedCpmArray(adType: Int, forIg: Boolean): Array<String> {
        var sortedAdUnitNames: List<String>? = null
        when (adType) {
            2 -> sortedAdUnitNames = bannerController.getSortedAdUnitNames()
            1 -> sortedAdUnitNames = interstitialController.sortedAdUnitNames
            3 -> sortedAdUnitNames = rewardedController.sortedAdUnitNames
        }

        if (sortedAdUnitNames == null) {
            return arrayOf()
        }

        val result = ArrayList<String>()
        var adUnit: AdUnit?
        for (key in sortedAdUnitNames) {
            adUnit = getAdUnitForAdUnitName(key)
            if (adUnit == null) {
                continue
            }
            result.add(adUnit.name + ":" + MediationUtil.toNonScientificString(adUnit.cpm))
        }
        return result.toTypedArray()
    }

    /**
     * These four values are read from bannerAdModel each time they are accessed; nothing is stored
     * here.
     */
    val bannerHiddenCount: Int
        get() = bannerAdModel.getBannerHiddenCount()

    val lastBannerLoadTime: Long
        get() = bannerAdModel.getLastBannerLoadTime()

    val timeFromLastBannerHide: Long
        get() = bannerAdModel.getTimeFromLastBannerHide()

    val timeFromLastBannerViewRequest: Long
        get() = bannerAdModel.getTimeFromLastGameViewRequest()

    /**
     * Counts entries with CPM above 0 rather than reading each unit's loaded flag; with
     * ["IT_A:2.5", "IT_B:0", "IT_C:1.1"] the result is 2. Any exception during parsing returns 0.
     */
    fun getTotalLoadedAdUnits(adType: Int): Int {
        try {
            val adUnits = getSortedCpmArray(adType, true)
            if (adUnits.isEmpty()) return 0
            var count = 0
            for (i in adUnits.indices) {
                val temp = adUnits[i].split(":").toTypedArray()
                if (temp.size == 2) {
                    if (temp[1].toDouble() > 0) {
                        count++
                    }
                }
            }
            return count
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
            return 0
        }
    }

    fun grantConsent(isPersonalizedConsent: Boolean) {
        // Only the flag changes; because initialize runs its body once, consent granted after
        // start-up updates consentStatus without restarting the SDKs.
        ExecutorUtil.launchDefault {
            Logger.d("MultiMediation:", "consent: got grant consent call")
            consentStatus = true;
            initialize()
        }
    }

    fun handleOnLowMemoryWarning() {}

    /**
     * The source code is derived from the name by MediationUtil rather than from a model lookup;
     * only codes 1, 5 and 6 have banner hiding, and every other code reports false.
     */
    fun hideBanner(adUnitName: String): Boolean {
        val mediationSource: Int = MediationUtil.getMediationSourceForAdUnitName(adUnitName)
        var hideStatus = false
        when (mediationSource) {
            1 -> hideStatus = maxAds.hideBanner(adUnitName)
            5 -> hideStatus = adMobAds.hideBanner(adUnitName)
            6 -> hideStatus = prebidAds.hideBanner(adUnitName)
            else -> {}
        }
        Logger.d("MultiMediation:",  "bannerHideCall: status: $hideStatus")
        return hideStatus
    }

    override fun initAudioCachingController() {
        // The controller is initialized inside a launched block rather than on the calling thread.
        ExecutorUtil.launchDefault {
            audioCachingController?.initialize()
        }
    }

    override fun initMediation(mediationSource: Int): Boolean {
        // Post-bid (code 3) and code 4 have no start-up here and report false, like unknown codes,
        // so initializeEligibleMediation moves on to the next entry for them.
        when (mediationSource) {
            1 -> return maxAds.initialize()
            2 -> return OdeeoAds.initialize()
            5 -> return adMobAds.initialize()
            6 -> return prebidAds.initialize()
            7 -> return AudioMobAds.initialize()
            else -> return false
        }
    }

    suspend fun initialize() {
        // The flag is set before any work, so a second call arriving while AB data is loading also
        // returns early.
        if (isInitialized) return

        Logger.d("MultiMediation:", "got initialize call on DM, initializing Mediation")
        isInitialized = true
        // The three controller variants are updated only after loadAdUnitData returns, and SDK
        // start-up runs after the variants.
        AbInfra.instance.loadAdUnitData()

        bannerController.updateVariant()
        interstitialController.updateVariant()
        rewardedController.updateVariant()

        initializeEligibleMediation()
    }

    fun initializeEligibleMediation() {
        // The list order is the priority order; when no SDK reports success every entry is tried.
        val eligibleMediationList = MultiMediationEligibility.instance.eligibleMediationList
        Logger.d("MultiMediation:",  "eligible mediation list: $eligibleMediationList")
        // stop at the first mediation that initializes successfully
        for (mediation in eligibleMediationList) {
            val mediationSource: Int = MediationUtil.getMediationSourceForMediationCode(mediation)
            val isInitSuccess = initMediation(mediationSource)
            if (isInitSuccess) break
        }

        // After 30,000 ms the controllers are started even if no SDK init callback has arrived; if
        // a callback already started them, checkAndInitAdTypeControllers returns at once.
        ExecutorUtil.launchDefault {
            delay(30000);
            checkAndInitAdTypeControllers();
        }
    }

    /**
     * Only codes 1, 3 and 5 are asked; units from OdeeoAds, PrebidAds or AudioMobAds report false
     * here.
     */
    override fun isAdAvailable(adUnit: AdUnit): Boolean {
        val mediationSource: Int = adUnit.mediationSource
        var adAvailable = false
        when (mediationSource) {
            1 -> adAvailable = maxAds.isAdAvailable(adUnit)
            3 -> adAvailable = AdmonMediation.instance.mediation.postBidAds.isAnyAdUnitAvailable(adUnit.name)
            5 -> adAvailable = adMobAds.isAdAvailable(adUnit)
            else -> adAvailable = false
        }
        return adAvailable
    }

    /**
     * True only for AdMob units (source 5) whose name the AdMob wrapper lists as a preload unit.
     */
    fun isAdmobPreloadingAdUnit(adUnit: AdUnit): Boolean {
        val mediationSource: Int = adUnit.mediationSource
        if (mediationSource == 5 && adMobAds.isPreloadAdUnit(adUnit.name)) return true
        return false
    }

    /**
     * Type 2 (banner) reports true without checking any unit; type 6 takes the first element of
     * the pair from the audio caching controller; type 4 and unknown types report false.
     */
    fun isAnyAdAvailable(adType: Int, isGameRequested: Boolean): Boolean {
        Logger.d("MultiMediation:", "isAnyAdAvailable: $adType")
        var isAvailable = false
        when (adType) {
            1 -> isAvailable =
                interstitialController.isAnyAdAvailable(isGameRequested)

            3 -> isAvailable = rewardedController.isAnyAdAvailable(isGameRequested)

            2 -> isAvailable = true
            5 -> isAvailable = midPuzzleController.isAnyAdAvailable(isGameRequested)
            6 -> isAvailable = audioCachingController?.isAnyAdAvailable()!!.first
        }
        return isAvailable
    }

    /**
     * Reads the interstitial controller's isInterstitialCachingEnabled flag.
     */
    fun isCachingMultipleItEnabledForUser(): Boolean {
        return interstitialController.isInterstitialCachingEnabled
    }

    override fun onAdClicked(mediationSource: Int, adUnitName: String) {
        // Unknown names return before any timestamp or tracking is recorded.
        val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return

        adUnit.setClickTimeStamp()
        // A banner click records an app pause tagged "BANNER" and stores the banner placement's
        // name as the screen after pause; clicks on other types go to the feature controller
        // instead.
        if (adUnit.mediationAdType == 2) {
            AdmonMediation.instance.applicationData.setAdAppPauseStatus(true, "BANNER")
            val mediationData = AdmonMediation.instance.mediation.mediationData
            mediationData.screenAfterAppPause =
                MediationUtil.getNameForGamePlacement(2)
        } else {
            AdmonMediation.instance.featureController.onAdClicked(adUnit, mediationSource);
        }

        // Only placements 1, 3 and 5 have a listener callback for clicks; other placements still
        // get the historical and tracking calls below.
        when (adUnit.gamePlacement) {
            1 -> AdmonMediation.instance.mediationListeners?.onInterstitialAdClicked()
            3 -> AdmonMediation.instance.mediationListeners?.onRewardedVideoAdClicked()
            5 -> AdmonMediation.instance.mediationListeners?.onMidPuzzleAdClicked()
        }

        AdmonMediation.instance.featureController.historicalClient.onAdClick(adUnit.gamePlacement, adUnit.gamePlacement, mediationSource, adUnit.name)
        AdmonMediation.instance.featureController.unifiedTracking.clickTracking(adUnit)
    }

    override fun onAdDisplayFailed(mediationSource: Int, adUnitName: String, errorMessage: String) {
        val adUnit: AdUnit = getAdUnitForAdUnitName(adUnitName) ?: return
        val admonMediation = AdmonMediation.instance

        admonMediation.featureController.unifiedTracking.viewFailTracking(adUnit, errorMessage)
        // Types 1, 3 and 4 are the full-screen types; clearing the flag here mirrors what
        // onAdHidden does when such an ad closes.
        if (adUnit.mediationAdType == 1
            || adUnit.mediationAdType == 3
            || adUnit.mediationAdType == 4) {
            isAnyFullScreenAdPlaying = false
        }

        admonMediation.featureController.onAdDisplayFailed(adUnit);

        // Placement 4 goes to the app-open controller rather than a listener, and 8 and 9 go to
        // the back-to-back controllers of the interstitial and rewarded controllers.
        when (adUnit.gamePlacement){
            1 -> admonMediation.mediationListeners?.onInterstitialAdDisplayFailed(errorMessage)
            3 -> admonMediation.mediationListeners?.onRewardedVideoAdDisplayFailed(errorMessage)
            4 -> appOpenController.onAdDisplayFailed(errorMessage)
            5 -> admonMediation.mediationListeners?.onMidPuzzleAdDisplayFailed(errorMessage)
            8 -> interstitialController.backToBackMultiController.onAdDisplayFailed(adUnitName, errorMessage);
            9 -> rewardedController.backToBackMultiController.onAdDisplayFailed(adUnitName, errorMessage);
        }

        // Unlike onAdHidden, the unit's gamePlacement is not reset here; the reload runs in a
        // launched block with the "view" status.
        ExecutorUtil.launchDefault {
            checkAndReloadAdUnit(adUnit, "view")
        }
    }

    override fun onAdDisplayed(mediationSource: Int, adUnitName: String,  revenue: Double) {
        Logger.d("MultiMediation:", "decisionMaker: onAdDisplayed received for source:" + mediationSource + " name:" + adUnitName + ", revenue:" + revenue)
        val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return
        val admonMediation = AdmonMediation.instance
        // Stays -1 for types outside 1, 3 and 4, such as banners, and is passed to viewTracking as
        // a Long, so their view events report -1.
        var timePeriod = -1;
        if (adUnit.mediationAdType == 1
            || adUnit.mediationAdType == 3
            || adUnit.mediationAdType == 4) {
            isAnyFullScreenAdPlaying = true;
            timePeriod = admonMediation.featureController.forceClose.getForceCloseTime();
            admonMediation.featureController.unifiedTracking.creativeTracking(adUnit, revenue);

            var adUnitNameFVP = adUnit.name;
            // Mid-puzzle placements (5) are tracked for volume under the fixed label
            // "MID_INTERSTITIAL" instead of the unit name; onAdHidden uses the same label so start
            // and end pair up.
            if (adUnit.gamePlacement == 5) {
                adUnitNameFVP = "MID_INTERSTITIAL"
            }
            admonMediation.featureController.unifiedTracking.trackDeviceVolumePercentage(adUnitNameFVP, "start")
            admonMediation.featureController.onAdDisplayed(adUnit)
            val mediationData = admonMediation.mediation.mediationData
            mediationData.screenAfterAppPause = MediationUtil.getNameForGamePlacement(adUnit.gamePlacement)
            // App pause parameters are set only on iOS.
            if (MediationUtil.isIOS()) {
                admonMediation.checkAndSetAppPauseParams()
            }
        }
        admonMediation.featureController.unifiedTracking.viewTracking(adUnit, revenue, timePeriod.toLong());
        adUnit.setViewTimeStamp();
        adUnit.incViewCount();

        // Placements 4 and 5 also notify the game listener; placements 1, 2 and 3 only notify
        // their controller, and 8 and 9 the back-to-back controllers.
        when (adUnit.gamePlacement){
            1 -> interstitialController.onAdDisplayed(adUnitName)
            2 -> bannerController.onAdDisplayed(adUnitName);
            3 -> rewardedController.onAdDisplayed(adUnitName)
            4 -> {
                appOpenController.onAdDisplayed()
                admonMediation.mediationListeners?.onAppOpenAdDisplayed()
            }
            5 -> {
                midPuzzleController.onAdDisplayed(adUnitName)
                admonMediation.mediationListeners?.onMidPuzzleAdDisplayed()
            }
            8 -> interstitialController.backToBackMultiController.onAdDisplayed(adUnitName)
            9 -> rewardedController.backToBackMultiController.onAdDisplayed(adUnitName)
        }
    }

    override fun onAdHidden(mediationSource: Int, adUnitName: String) {
        // The whole body runs in a launched block, and an unknown name ends that block without any
        // tracking.
        ExecutorUtil.launchDefault {
            val adUnit: AdUnit = getAdUnitForAdUnitName(adUnitName) ?: return@launchDefault
            var sendRespectCallbackNeeded = true;
            if (adUnit.mediationAdType == 1
                || adUnit.mediationAdType == 3
                || adUnit.mediationAdType == 4) {
                isAnyFullScreenAdPlaying = false
                adUnit.setCloseTimeStamp()
                val admonMediation = AdmonMediation.instance
                // The close counts as forced when either the force-close feature or the P2E ad
                // tuning reports that it closed the ad.
                val isForcedClose = admonMediation.featureController.forceClose.didForceCloseAd() || admonMediation.featureController.p2EAdTuning.didForceCloseAd()
                admonMediation.featureController.unifiedTracking.closeTracking(adUnit, isForcedClose);

                var adUnitNameFVP = adUnit.name;
                if (adUnit.gamePlacement == 5) {
                    adUnitNameFVP = "MID_INTERSTITIAL"
                }
                admonMediation.featureController.unifiedTracking.trackDeviceVolumePercentage(adUnitNameFVP, "end")
                admonMediation.featureController.onAdHidden(adUnit);
                if (MediationUtil.isIOS()) {
                    admonMediation.checkAndSetAppResumeParams()
                }
            }

            // Placements 4 and 5 and any unlisted placement clear the flag, so only 1, 3, 8 and 9
            // lead to onAdAvailabilityChanged.
            when (adUnit.gamePlacement){
                1 -> interstitialController.onAdHidden(adUnitName)
                3 -> rewardedController.onAdHidden(adUnitName)
                4 -> {
                    appOpenController.onAdHidden()
                    sendRespectCallbackNeeded = false;
                }
                5 -> {
                    midPuzzleController.onAdHidden(adUnitName)
                    sendRespectCallbackNeeded = false;
                }
                8 -> interstitialController.backToBackMultiController.onAdHidden(adUnitName);
                9 -> rewardedController.backToBackMultiController.onAdHidden(adUnitName);
                else -> sendRespectCallbackNeeded = false;
            }

            // Availability is checked for both interstitial and rewarded, with false as the
            // argument, and sent in one listener call.
            if (sendRespectCallbackNeeded) {
                val admonMediation = AdmonMediation.instance
                val isInterstitialAvailable = admonMediation.mediation.isInterstitialAvailable(false)
                val isRewardedAvailable = admonMediation.mediation.isRewardedVideoAvailable(false)
                admonMediation.mediationListeners?.onAdAvailabilityChanged(isInterstitialAvailable, isRewardedAvailable)
            }

            // reset the placement and reload the hidden ad unit
            adUnit.resetGamePlacement();
            // checkAndReloadAdUnit skips AdMob preload units and reloads only interstitial and
            // rewarded types.
            checkAndReloadAdUnit(adUnit, "view")
            checkAndReload(adUnit.gamePlacement);
        }
    }

    override fun onAdLoadFailed(mediationSource: Int, adUnitName: String, errorMessage: String) {
        // Unknown names are ignored, so no tracking or state change happens for them.
        val adUnit: AdUnit? = getAdUnitForAdUnitName(adUnitName)
        if (adUnit == null) return

        val admonMediation = AdmonMediation.instance

        admonMediation.featureController.unifiedTracking.loadFail(adUnit, errorMessage)
        // Clearing loadInProgress and loaded here is what lets sendRequestForAdUnit accept the
        // next request for this unit.
        adUnit.loadInProgress = false
        adUnit.loaded = false
        adUnit.incRequestCount()

        // Post-bid units (source 3) are not reported to the historical client.
        if (adUnit.mediationSource != 3)
            admonMediation.featureController.historicalClient.onAdLoadFailed(adUnit.name);

        // AdMob preload units stop here after tracking and state reset; the controllers are not
        // told, so no reload is started for them.
        if (adMobAds.isPreloadAdUnit(adUnit.name)) {
            Logger.d(
                "MultiMediation:",
                "onAdLoadFailed: current adUnit is PRELOAD adUnit, not forwarding request to controllers to reload"
            )
            return
        }

        // Request tracking for the custom adapter flow is sent with false for a failed load.
        ExternalCustomAdapterController.instance.fireRequestTrackingForExternalFlowLogic(adUnit.mediationAdType, adUnit.adUnitId, false);
        Logger.d(
            "MultiMediation:",
            "onAdLoadFailed: mediationSource:" + mediationSource + " adUnitName:" + adUnitName
        )

        // Routing uses mediationAdType rather than gamePlacement, since a unit that failed to load
        // has no show placement; only types 1, 2 and 3 are forwarded.
        when (adUnit.mediationAdType) {
            1 -> interstitialController.onAdLoadFailed(adUnitName)
            2 -> bannerController.onAdLoadFailed(adUnitName)
            3 -> rewardedController.onAdLoadFailed(adUnitName)
        }
    }

    override fun onAdLoaded(mediationSource: Int, adUnitName: String, loadedRevenue: Double) {
        // The SDK callback only launches handleAdLoaded and returns; the loaded-state work runs in
        // the launched block.
        ExecutorUtil.launchDefault { handleAdLoaded(mediationSource, adUnitName, loadedRevenue) }
    }

    override fun onAppPause() {
        isAppPaused = true
        // The banner is hidden on pause with false as the argument; onAppResume shows it again
        // with the same argument.
        bannerController.hideBanner(false);
    }

    override fun onAppResume(isInterstitialAdPlaying: Boolean) {
        isAppPaused = false
        // The banner activity switch is skipped while an interstitial is playing; the banner show
        // and model resume still run.
        if (isInterstitialAdPlaying == false) switchAttachedActivityForBannerMediations(false)
        bannerController.showAnyAdAvailable(false);
        bannerAdModel.onResume();
    }

    override fun onMediationSdkInitialized(mediationSource: Int) {
        Logger.d("MultiMediation:", "initializingMediation: gotInitCallback: $mediationSource")
        AdmonMediation.instance.featureController.unifiedTracking.initCallback();
        // The first init callback to arrive starts the controllers; later callbacks, for example
        // from a second SDK, instead let each model act on the newly started source in a launched
        // block.
        if (!controllerInitStarted) {
            checkAndInitAdTypeControllers();
        }
        else {
            ExecutorUtil.launchDefault {
                bannerAdModel.onSdkInitialized(mediationSource);
                interstitialModel.onSdkInitialized(mediationSource);
                rewardedModel.onSdkInitialized(mediationSource);
                audioAdRewardedModel.onSdkInitialized(mediationSource);
                audioAdSkippableModel.onSdkInitialized(mediationSource);
            }
        }
    }

    override fun onRevenuePaid(mediationSource: Int, adUnitName: String, loadedRevenue: Double, isNotReportedExternally: Boolean,
    revenueData: String, dummy: String, adLabel: String, networkName: String) {
        try {
            val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return
            val admonMediation = AdmonMediation.instance
            var screen = admonMediation.applicationData.screen
            // For every type except banner (2), a non-blank w2eTriggerSource is appended after
            // "#", so screen "level" with trigger "t" becomes "level#t".
            if (adUnit.mediationAdType != 2 && !admonMediation.applicationData.w2eTriggerSource.isBlank()) {
                screen += "#" + admonMediation.applicationData.w2eTriggerSource;
            }
            adUnit.setRevenueReceivedTimeStamp()

            var networkRevenuePrefix = ""
            var lastNetworkShown = ""
            var originalRevenueOnEanToCr = loadedRevenue
            var netWorkCpmValue = revenueData;

            val externalAdsInstance = ExternalCustomAdapterController.instance
            externalAdsInstance.handleAdShownEvent(adUnitName, adUnit.loadedNetwork) ;

            // For custom adapter networks the revenue is replaced by the CPM the external
            // controller recorded for the shown network, unless the SDK sent -1.0, which is kept
            // as is. The network name becomes an "@name" suffix, and the stored value is reset
            // after it is read, so a later impression does not pick up this network.
            if (adUnit.loadedNetwork.lowercase().contains("custom event")
                || 
                adUnit.loadedNetwork.lowercase().contains("psmaxcustomadapter")) {
                originalRevenueOnEanToCr = externalAdsInstance.getAdShownNetworkCpm(adUnit.mediationAdType)
                lastNetworkShown = externalAdsInstance.getNetworkShown(adUnit.mediationAdType)
                if (loadedRevenue == -1.0) {
                    originalRevenueOnEanToCr = loadedRevenue
                }
                else {
                    netWorkCpmValue = MediationUtil.toNonScientificString(originalRevenueOnEanToCr);
                }
                networkRevenuePrefix = "@$lastNetworkShown"
                externalAdsInstance.resetNetworkShown(adUnit.mediationAdType)
            }

            var adNetworkSource = adUnit.loadedNetwork + networkRevenuePrefix + "." + screen
            var gameplace = ""
            // Type 1 units get "app_open" at placement 4, "w2e" at placement 3 unless named
            // RV_BACKFILL, "inter" at placement 1 only for RV_BACKFILL, "mid_interstitial" at 5,
            // and "btobRV" or "btobIT" plus the back-to-back count at 9 or 8. Type 3 units get
            // "inter" at placement 1 and the same mid-puzzle and back-to-back labels. For example,
            // a type 3 unit at placement 8 with count 2 gets "btobIT2".
            if (adUnit.mediationAdType == 1) {
                if (adUnit.gamePlacement == 4) gameplace = "app_open" else if (adUnit.gamePlacement == 3 && adUnit.name != "RV_BACKFILL") gameplace =
                    "w2e"
                else if (adUnit.gamePlacement == 1 && adUnit.name == "RV_BACKFILL") gameplace =
                    "inter" else if (adUnit.gamePlacement == 5) gameplace =
                    "mid_interstitial" else if (adUnit.gamePlacement == 9) gameplace = "btobRV" + admonMediation.applicationData.backToBackShownCount else if (adUnit.gamePlacement == 8) gameplace = "btobIT" + admonMediation.applicationData.backToBackShownCount
            } else if (adUnit.mediationAdType == 3) {
                if (adUnit.gamePlacement != 1) {
                    if (adUnit.gamePlacement == 5) gameplace =
                        "mid_interstitial" else if (adUnit.gamePlacement == 8) gameplace = "btobIT" + admonMediation.applicationData.backToBackShownCount else if (adUnit.gamePlacement == 9) gameplace = "btobRV" + admonMediation.applicationData.backToBackShownCount
                } else gameplace = "inter"
            }
            // When no label applies the source string stays without a trailing "." segment.
            if (gameplace.isNotEmpty()) {
                adNetworkSource = adNetworkSource + "." + gameplace;
            }

            val trackingId: String = MediationUtil.getILRDTrackK(mediationSource)
            // The tracked id joins the creative id and the unit name with "@", and the tracking
            // key is chosen by mediationSource.
            val adUnitId = adUnit.creativeId + "@" + adUnit.name;
            TrackingManager.instance.track(trackingId, adUnit.networkPlacement, MediationUtil.getTrackAdType(adUnit.mediationAdType), adUnit.adUnitId, adNetworkSource, adUnitId, netWorkCpmValue);

            val loadedRevenueStr = MediationUtil.toNonScientificString(originalRevenueOnEanToCr)

            // The historical impression, and the banner model's revenue count for banners, are
            // recorded only when the flag says the revenue is not reported externally; the
            // listener and the impression report below run in both cases.
            if (isNotReportedExternally) {
                admonMediation.featureController.historicalClient.onImpressionReceived(adUnitName, adUnit.mediationAdType, adUnit.gamePlacement, mediationSource, originalRevenueOnEanToCr, adUnit.showMultiplier);
                if (adUnit.mediationAdType == 2) {
                    bannerAdModel.onBannerRevenuePaid()
                }
            }

            admonMediation.mediationListeners?.onAdRevenuePaid(
                adUnit.name,
                adUnit.adUnitId,
                adUnit.loadedNetwork,
                adUnit.networkPlacement,
                loadedRevenueStr,
                adLabel,
                mediationSource,
                MediationUtil.getNameForGamePlacement(adUnit.gamePlacement)
            )

            // Any exception in this method is logged and the callback returns normally.
            sendImpressionInfoToFirebase(adUnit, originalRevenueOnEanToCr)
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred ILRD:", e)
        }
    }

    fun onUserRewarded(adUnitName: String) {
        val adUnit: AdUnit = getAdUnitForAdUnitName(adUnitName) ?: return
        // RV_BACKFILL is matched by name, so it is also held back when shown at placement 1
        // whatever its mediationAdType.
        if ((adUnit.mediationAdType == 3 || adUnit.name == "RV_BACKFILL")
            && adUnit.gamePlacement == 1
        ) {
            // no reward for a rewarded ad unit shown in the interstitial placement
            return
        }
        // The completion flag is set on the rewarded controller before tracking and the feature
        // controller are told about the grant.
        rewardedController.setVideoSeenCompletely(true);
        val admonMediation = AdmonMediation.instance
        admonMediation.featureController.unifiedTracking.grantApprovedTracking(adUnit)
        admonMediation.featureController.onUserRewarded();
    }

    fun postBidInitComplete() {
        // Only the interstitial and rewarded models receive the post-bid units.
        interstitialModel.initPostBidAdUnits();
        rewardedModel.initPostBidAdUnits();
    }

    suspend fun reloadAdUnit(adType: Int, adUnitName: String, reloadTrigger: String) {
        // Unknown names and types other than 1 and 3 do nothing; interstitials are destroyed and
        // reloaded, rewarded units go through rvCachingV3 with the same trigger.
        val adUnit: AdUnit = getAdUnitForAdUnitName(adUnitName) ?: return
        when (adType) {
            1 -> interstitialController.destroyAndReloadAdUnit(adUnit, reloadTrigger)
            3 -> rewardedController.rvCachingV3.reload(adUnitName, reloadTrigger)
        }
    }

    fun revokeConsent(isPersonalizedConsent: Boolean) {
        // Same flow as grantConsent with the flag set to false; after the first initialize this
        // only changes consentStatus.
        ExecutorUtil.launchDefault {
            Logger.d("MultiMediation:", "consent: got revoke  consent call")
            consentStatus = false;
            initialize()
        }
    }

    fun sendDataBeforeAdLoad() {
        // Called by sendRequestForAdUnit before every SDK load request, so the UID token is pushed
        // to the networks first.
        AdmonMediation.instance.featureController.uidIntegration.setUidTokenToNetworks()
    }

    /**
     * An already loaded or loading unit returns true with no new request, so callers treat it as
     * success. The unit is marked loading before the SDK is asked, as its answer may come before
     * the call returns; it is cleared again when the SDK did not take the request.
     */
    override suspend fun sendRequestForAdUnit(adUnitName: String, reloadTrigger: String): Boolean {
        Logger.d("MultiMediation:", "sending load call to adUnit $adUnitName")

        val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return false

        if (adUnit.loaded) {
            Logger.d("MultiMediation:", "$adUnitName adUnit already loaded, returning ")
            return true
        }
        if (adUnit.loadInProgress) {
            Logger.d("MultiMediation:", "$adUnitName adUnit load already in progress, returning ")
            return true
        }

        sendDataBeforeAdLoad()
        adUnit.loaded = false
        adUnit.loadInProgress = true
        adUnit.revenue = 0.0
        // Code 3 (post-bid) and code 4 have no load request here and count as not sent, which
        // clears loadInProgress again below.
        val isRequestSent = when (adUnit.mediationSource) {
            1 -> maxAds.requestAdUnit(adUnit)
            2 -> OdeeoAds.requestAdUnit(adUnit)
            5 -> adMobAds.requestAdUnit(adUnit, reloadTrigger)
            6 -> prebidAds.requestAdUnit(adUnit)
            7 -> AudioMobAds.requestAdUnit(adUnit)
            else -> false
        }

        if (isRequestSent) {
            val adUnitId = adUnit.adUnitId
            val adType = adUnit.mediationAdType

            // Post-request bookkeeping (custom adapter event, unit data, request tracking) runs
            // only for requests the SDK accepted.
            ExternalCustomAdapterController.instance.processLoadAdEvent(adUnitId, adType)
            adUnit.updateDataBeforeRequest(reloadTrigger)

            AdmonMediation.instance.featureController.unifiedTracking.requestTracking(
                adUnit,
                reloadTrigger
            )

            // A "retry_request" keeps the timestamp of the earlier request, so the request time is
            // set only by fresh requests.
            if (reloadTrigger != "retry_request") {
                adUnit.setRequestTimeStamp()
            }
        } else {
            adUnit.loadInProgress = false
        }
        return isRequestSent
    }

    fun setMediationUid(uid: String?) {
        // Null is accepted and stored as is, replacing the empty-string default.
        this.userId = uid
    }

    override fun showAnyAdAvailable(adType: Int): Boolean {
        Logger.d("MultiMediation:", "showAnyAdAvailable: $adType")
        // The interface call is synchronous, so the show runs in a launched block that completes
        // the deferred, while the calling thread waits in runBlocking for that result.
        val completableDeferred = CompletableDeferred<Boolean>()
        var scope = ExecutorUtil.launchDefault {
            runShowAnyAdAvailable(adType, completableDeferred)
        }
        return try {
            runBlocking { completableDeferred.await() }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception in showAnyAdAvailable return block", e)
            scope.cancel()
            false
        }
    }

    fun showMediationDebugger(mediationSource: Int) {
        // Only MAX (1) and AdMob (5) have a debugger; other codes do nothing.
        when (mediationSource) {
            1 -> maxAds.showMediationDebugger()
            5 -> adMobAds.showMediationDebugger()
            else -> {}
        }
    }

    fun showOrHideFlutterBanner(shouldShow: Boolean): Boolean {
        Logger.d("MultiMediation:", "flutterBanners: show call reached multi $shouldShow")
        // Both paths pass true to the banner controller.
        return if (shouldShow) bannerController.showFlutterBanner(true) else bannerController.hideFlutterBanner(
            true
        )
    }

    fun switchAttachedActivityForBannerMediations(isAttaching: Boolean): Boolean {
        var actionTaken = false
        try {
            // Each SDK is tried in its own try block and only when its initialization status is
            // set, so an exception from the MAX side does not stop the AdMob switch.
            if (maxAds.getMaxFunctionality().initializationStatus) {
                actionTaken = maxAds.getMaxBannerController().switchAttachedActivity(isAttaching);
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "flutterBanners: exception while switching max banners activity", e)
        }

        try {
            if (AdmobAds.Companion.admobFunctionality.initializationStatus) {
                // The AdMob call sits on the left of ||, so it runs even when MAX already acted;
                // the result is true if either SDK switched its banners.
                actionTaken = adMobAds.getAdmobBannerController().switchAttachedActivity(isAttaching) || actionTaken;
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "flutterBanners: exception while switching admob banners activity", e)
        }
        return actionTaken
    }

    fun updateAdInfo(name: String?, network: String?, networkPlacement: String?, trackId: String?, adUnitNameFromAdm: String?, waterFallName: String?) {
        // A null name does nothing; each null field after that leaves the unit's current value in
        // place, and the AdMob-side unit name is stored as adReviewCreativeId.
        if (name == null) return

        val adUnit = getAdUnitForAdUnitName(name) ?: return

        Logger.d(
            "MultiMediation:",
            "updating ad data for adUnit: " + adUnit.name + " network: " + network + " networkPlacement: " + networkPlacement + " creativeId: " + trackId
        )

        if (network != null) {
            adUnit.loadedNetwork = network
        }
        if (networkPlacement != null) {
            adUnit.networkPlacement = networkPlacement
        }
        if (trackId != null) {
            adUnit.creativeId = trackId
        }
        if (adUnitNameFromAdm != null) {
            adUnit.adReviewCreativeId = adUnitNameFromAdm
        }
        if (waterFallName != null) {
            adUnit.waterFallName = waterFallName
        }
    }

    fun updateNameToAdUnitMap(adType: Int, adUnitName: String, adUnit: AdUnit?) {
        // A null unit is skipped before any model is touched.
        if (adUnit == null) return

        try {
            when (adType) {
                // Each type expects its own AdUnit subtype; a unit of the wrong subtype throws in
                // the cast, which is caught and logged, leaving the map unchanged. Types other
                // than 1, 2 and 3 are ignored.
                1 -> interstitialModel.updateNameToAdUnitMap(adUnitName, (adUnit as AdUnitIt?)!!)
                2 -> bannerAdModel.updateNameToAdUnitMap(adUnitName, (adUnit as AdUnitBanner?)!!)
                3 -> rewardedModel.updateNameToAdUnitMap(adUnitName, (adUnit as AdUnitRv?)!!)
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:",  "Exception occurred", e)
        }
    }

    suspend private fun checkAndReload(gamePlacement: Int) {

        // Only placement 3 (rewarded) has a placement-level reload, handled by rvCachingV3.
        when (gamePlacement) {
            3 -> {
                rewardedController.rvCachingV3.checkAndReload();
            }
        }

    }

    suspend private fun checkAndReloadAdUnit(adUnit: AdUnit, requestStatusType: String) {
        // AdMob preload units are left out of floor calculation and reload, matching
        // onAdLoadFailed, which also does not forward their failures.
        if (adMobAds.isPreloadAdUnit(adUnit.name)) {
            return
        }
        // Only interstitial (1) and rewarded (3) units are reloaded here; banners and other types
        // are left alone.
        when (adUnit.mediationAdType) {
            1 -> interstitialModel.calculateFloorAndLoad(adUnit.name, requestStatusType)
            3 -> rewardedModel.calculateFloorAndLoad(adUnit.name, requestStatusType)
        }
    }

    companion object {
        /**
         * The constructor is private, so this lazy value, created on first access, is the only
         * instance; Kotlin's default lazy mode builds it under a lock, so concurrent first reads
         * get the same object.
         */
        private val _instance: MultiMediationDecisionMaker by lazy { MultiMediationDecisionMaker() };
        val instance: MultiMediationDecisionMaker
            get() =  _instance;
    }
}
