/*
 * Routes AppLovin MAX ad traffic for the app's mediation layer: it starts the SDK, picks which ad
 * unit to show for each game placement, and turns SDK callbacks into tracking events and calls on
 * the format controllers. Ad units live in four controllers (banner, interstitial, rewarded, app
 * open), and name lookups merge their maps. A unit of one format can be shown in another placement
 * by setting an interpreted ad type before show. Callbacks are dispatched first on the unit's
 * mediation ad type and then on its game placement, so the placement's handler gets the logic call
 * while the owning controller gets the properties call. mediationInitialize runs first, and
 * onInitialized then installs the ad units and sets initSdkComplete. Until that flag is set, the
 * interstitial, rewarded, mid-puzzle, app-open and screen-transition show and availability methods
 * return false, while banner requests are stored and replayed later.
 */
package `in`.mellavo.admon.mediation.max

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.MaxPlatform
import `in`.mellavo.admon.getMaxPlatform
import `in`.mellavo.admon.automation.AutomationData
import `in`.mellavo.admon.adSources.postbid.PostBidConstants
import `in`.mellavo.admon.feature.customAdapter.CustomAdapterController
import `in`.mellavo.admon.feature.customAdapter.networks.ExternalCustomAdapterController
import `in`.mellavo.admon.mediation.max.feature.MaxFeatureController
import `in`.mellavo.admon.mediation.max.model.adsOnInactivity.AdsOnInactivityController
import `in`.mellavo.admon.mediation.max.model.appOpen.MaxAppOpen
import `in`.mellavo.admon.mediation.max.model.banner.BannerController
import `in`.mellavo.admon.mediation.max.model.interstitial.InterstitialController
import `in`.mellavo.admon.mediation.max.model.midPuzzleController.MidPuzzleController
import `in`.mellavo.admon.mediation.max.model.screenTransitionAds.ScreenTransitionController
import `in`.mellavo.admon.mediation.max.model.video.RewardedVideosController
import `in`.mellavo.admon.mediation.max.network.MaxAmazon
import `in`.mellavo.admon.model.FeatureControllerInterface
import `in`.mellavo.admon.model.MediationInterface
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitAo
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.model.adUnitModel.AdUnitIt
import `in`.mellavo.admon.model.adUnitModel.AdUnitRv
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import java.util.Locale

// Mediation ad types: 1 interstitial, 2 banner, 3 rewarded, 4 app open.
// Game placements: 1 interstitial, 2 banner, 3 rewarded video, 4 app open, 5 mid puzzle,
// 7 screen transition, 8 back to back IT, 9 back to back RV, 10 ads on inactivity.
class MaxController : MediationInterface {
    val maxPlatform: MaxPlatform = getMaxPlatform()

    /**
     * Set once mediationInitialize has started the SDK, so later calls to it return at once. This
     * is separate from initSdkComplete, which waits for onInitialized.
     */
    private var initComplete = false
    /**
     * Becomes true only in onInitialized, after the ad unit maps are built and the controllers are
     * initialized. The show and availability methods check it first.
     */
    private var initSdkComplete = false
    /**
     * Holds the last showBanner or hideBanner request even before SDK init, so handleBannerShow
     * can replay a pending show after init and on every app resume.
     */
    private var shouldShowBanner = false
    /**
     * The Flutter counterpart of shouldShowBanner, set by showOrHideFlutterBanner. Only a true
     * value is replayed.
     */
    private var shouldShowFlutterBanner = false

    /**
     * Set in onAdDisplayed for game placement 1, which also clears the matching close flag.
     * onAdHidden and onAppResume set the close flag, so the interstitial hidden logic runs at most
     * once per shown ad.
     */
    private var interstitialShownReported = false
    private var interstitialCloseReported = false
    /**
     * The same pair for game placement 3. It guards the rewarded hidden logic and, for
     * interstitial units shown as rewarded, the reward logic too.
     */
    private var rewardedShownReported = false
    private var rewardedCloseReported = false
    /**
     * The ad last displayed in placement 1 or 3, kept so onAppResume can replay its hidden logic
     * if the close callback never came. It is cleared in onAdHidden.
     */
    private var displayedMaxAdInfo: MaxAdInfo? = null
    /**
     * True between a non-banner view and its hide or display failure. Banner events never change
     * it.
     */
    private var isAnyFullScreenAdPlaying = false

    private val maxFeatureController: MaxFeatureController = MaxFeatureController()
    val bannerController = BannerController(this)
    private val interstitialController = InterstitialController(this)
    val rewardedVideosController = RewardedVideosController(this)
    private val maxAppOpen = MaxAppOpen(this)
    private val midPuzzleController = MidPuzzleController(this)
    private val screenTransitionController = ScreenTransitionController(this)
    private val adsOnInactivityController = AdsOnInactivityController(this)
    val maxAmazon = MaxAmazon()


    /**
     * Tracks the requested consent, applies it to the platform, then tracks what the platform
     * reports back, so both values are recorded for the same change.
     */
    override fun grantConsent() {
        Logger.d("Mediation: Max:", "MaxController: grantConsent")
        AdmonMediation.instance.mediation.trackConsent("max_mediation", "true", "", "", "", "")
        maxPlatform.grantConsent()
        AdmonMediation.instance.mediation.trackConsentSdk("max_mediation", maxPlatform.hasUserConsent().toString(), "", "", "", "")
    }

    override fun revokeConsent() {
        Logger.d("Mediation: Max:", "MaxController: revokeConsent")
        AdmonMediation.instance.mediation.trackConsent("max_mediation", "false", "", "", "", "")
        maxPlatform.revokeConsent()
        AdmonMediation.instance.mediation.trackConsentSdk("max_mediation", maxPlatform.hasUserConsent().toString(), "", "", "", "")
    }

    /**
     * Maps the init-time consent flag onto grantConsent or revokeConsent, so both paths emit the
     * same two tracking events.
     */
    private fun updateConsent(hasConsent: Boolean) {
        Logger.d("Mediation: Max:", "MaxController: updateConsent: hasConsent - $hasConsent")

        if (hasConsent) {
            grantConsent()
        } else {
            revokeConsent()
        }
    }

    /**
     * The identifier is set on the default executor. A failure is logged and not passed to the caller.
     */
    override fun updateUserIdentifier(userId: String) {
        Logger.d("Mediation: Max:", "MaxController: updateUserIdentifier - $userId")

        // Runs off the calling thread. Inside the lambda, userId shadows the parameter, while the
        // error handler logs the original parameter value.
        ExecutorUtil.launchDefault({
            // Fall back to the config's sync id when no usable user id is given
            val userId = if (!MediationUtil.isValidString(userId)) AdmonMediation.instance.admonConfig.syncId() else userId
            maxPlatform.updateUserIdentifier(userId)
        }) {
            Logger.e("Mediation: Max:", "MaxController: Could not set user sync id - $userId", it)
        }
    }

    override suspend fun featureInitialize() {
        Logger.d("Mediation: Max:", "MaxController: featureInitialize")
        maxFeatureController.initialize()
    }

    /**
     * Starts the SDK at most once. Consent and the user id are applied before initialize is
     * called. Completion is handled separately in onInitialized, which sets initSdkComplete.
     */
    override fun mediationInitialize(hasConsent: Boolean) {
        if (initComplete) return

        Logger.d("Mediation: Max:", "MaxController: mediationInitialize: hasConsent - $hasConsent")

        updateConsent(hasConsent)
        // Passes no usable id, leaving the choice of identifier to the sync-id fallback in
        // updateUserIdentifier.
        updateUserIdentifier("")

        AdmonMediation.instance.mediation.trackAd(
            "",
            "init_start",
            "",
            "success",
            "",
            AdmonMediation.instance.applicationData.sessionNumOfTheDay.toString())

        // Selective init passes only this session's ad unit ids. checkAndVerifyAdUnit later
        // consults the same feature.
        if (maxFeatureController.selectiveInit.isFeatureEnabled) {
            val sessionAdUnitIds = maxFeatureController.selectiveInit.getSessionAdUnitIds()
            Logger.d("Mediation: Max:", "MaxController: mediationInitialize: SelectiveInit - $sessionAdUnitIds")
            maxPlatform.initialize(sessionAdUnitIds)
        } else {
            maxPlatform.initialize()
        }

        // Set only after initialize returns, so an exception from initialize leaves the flag false
        // and a later call starts again. The selective-init tracking is sent once per completed
        // start.
        initComplete = true
        maxFeatureController.selectiveInit.sendTracking()
    }

    /**
     * Walks the same ranked list that showInterstitialPlacement uses and returns true at the first
     * available interstitial or rewarded unit. Unlike the show method, it does not consult the
     * back-to-back controller.
     */
    override fun isInterstitialPlacementAvailable(): Boolean {
        if (!initSdkComplete) return false

        Logger.d("Mediation: Max:", "MaxController: isInterstitialPlacementAvailable")

        for (placement in getInterstitialPlacementNames()) {
            val adUnit = getAdUnitForName(placement) ?: continue
            when (adUnit.mediationAdType) {
                1 -> {
                    if (interstitialController.isAvailable(placement)) {
                        return true
                    }
                }
                3 -> {
                    if (rewardedVideosController.isAvailable(placement)) {
                        return true
                    }
                }
                else -> {
                    Logger.e("Mediation: Max:", "isInterstitialPlacementAvailable placement not eligible")
                }
            }
        }

        return false
    }

    /**
     * Mirrors isInterstitialPlacementAvailable over the rewarded ranking, so interstitial units
     * (type 1) that appear in that list also count.
     */
    override fun isRewardedVideoPlacementAvailable(): Boolean {
        if (!initSdkComplete) return false

        Logger.d("Mediation: Max:", "MaxController: isRewardedVideoPlacementAvailable")

        for (placement in getRewardedVideoPlacementNames()) {
            val adUnit = getAdUnitForName(placement) ?: continue

            when (adUnit.mediationAdType) {
                1 -> {
                    if (interstitialController.isAvailable(placement)) {
                        return true
                    }
                }
                3 -> {
                    Logger.d("Mediation: Max:", "MaxController: showRewardedVideoPlacement -> going to check $placement")
                    if (rewardedVideosController.isAvailable(placement)) {
                        return true
                    }
                }
                else -> {
                    Logger.e("Mediation: Max:", "isRewardedVideoPlacementAvailable placement not eligible")
                }
            }
        }

        return false
    }

    override fun isAnyFullScreenAdPlaying(): Boolean {
        return isAnyFullScreenAdPlaying
    }

    /**
     * Ranks the placements tried for an interstitial slot. Without itCachingV3, the interstitial
     * controller's own order is returned unchanged. With it, rewarded names may be added (all of
     * them, or only those clearing a CPM floor when no interstitial is loaded), RV_BACKFILL may be
     * added, and the whole list is sorted by weighted revenue, highest first.
     */
    override fun getInterstitialPlacementNames(): List<String> {
        val placementNamesArrayList = interstitialController.getInterstitialPlacementNames().toMutableList()
        if (maxFeatureController.itCachingV3.isFeatureEnabled()) {
            if (maxFeatureController.itCachingV3.isRewardedVideoInclusionEnabled) {
                val rewardedVideoPlacementNames: List<String> =
                    if (maxFeatureController.maxRewardedVideoFeatureController.rvCachingV3.isFeatureEnabled)
                        maxFeatureController.maxRewardedVideoFeatureController.rvCachingV3.nameToAdUnitMap.keys.toList()
                    else listOf("VIDEO_1", "VIDEO_2")
                // The floor filter applies only when the switch is on and no interstitial is
                // loaded. Otherwise every rewarded name is added unfiltered.
                if (maxFeatureController.itCachingV3.minFloorSwitchForRv && interstitialController.getLoadedAdUnitCount() == 0) {
                    // A missing bucket gives a floor of 0.0, so every rewarded name passes,
                    // including names with no ad unit (CPM 0.0).
                    val cpmFloor = maxFeatureController.itCachingV3.adLoadedBucketData?.cpmFloor?.toDouble() ?: 0.0
                    for (placement in rewardedVideoPlacementNames) {
                        val cpmValue = getAdUnitForName(placement)?.let { it.revenue * 1000 } ?: 0.0
                        // Example: revenue 0.004 gives a CPM of 4.0, and with multiplier 0.5 the
                        // adjusted CPM is 2.0, which is dropped against a floor of 3.0.
                        val adjustedCpm = cpmValue * maxFeatureController.itCachingV3.rewardedVideoInclusionMultipliers
                        if (adjustedCpm >= cpmFloor) {
                            placementNamesArrayList.add(placement)
                        }
                    }
                } else {
                    placementNamesArrayList.addAll(rewardedVideoPlacementNames)
                }
            }
            if (maxFeatureController.itCachingV3.isRewardedVideoBackfillInclusionEnabled) {
                placementNamesArrayList.add("RV_BACKFILL")
            }

            // Weights revenue per impression, not CPM. Only names containing VIDEO (any case) get
            // the multiplier, so RV_BACKFILL keeps weight 1.0. Example: INTERSTITIAL at 0.002
            // against VIDEO_1 at 0.003 with multiplier 0.5 (0.0015) puts INTERSTITIAL first.
            fun getAdjustedCpm(placement: String): Double {
                return (getAdUnitForName(placement)?.revenue ?: 0.0) * (if (placement.contains("VIDEO", true)) maxFeatureController.itCachingV3.rewardedVideoInclusionMultipliers else 1.0)
            }
            // The comparator is reversed to give descending order. Names without an ad unit weigh
            // 0.0 and sink to the end, and ties keep their insertion order because the sort is
            // stable.
            placementNamesArrayList.sortWith { placementOne, placementTwo ->
                getAdjustedCpm(placementTwo).compareTo(getAdjustedCpm(placementOne))
            }
        }
        // Logging only. Names with no ad unit are skipped here but stay in the returned list.
        for (placement in placementNamesArrayList) {
            val adUnit = getAdUnitForName(placement) ?: continue
            Logger.d("Mediation: Max:", "MaxController: getInterstitialPlacementNames -> ${adUnit.name} : ${adUnit.revenue}")
        }
        return placementNamesArrayList
    }

    /**
     * Starts from the interstitial ranking, so the order and any rewarded inclusion follow
     * itCachingV3.
     */
    override fun getMidPuzzlePlacementNames(): List<String> {
        val placementNamesArrayList = getInterstitialPlacementNames().toMutableList()

        // Remove rewarded ads if rvShownAsMidPuzzleFlag is false
        if (!AdmonMediation.instance.featureController.forceClose.rvShownAsMidPuzzleFlag) {
            // Only these exact names are removed. Other rewarded names from rvCachingV3 stay in
            // the list.
            placementNamesArrayList.removeAll(listOf("VIDEO_1", "VIDEO_2", PostBidConstants.PB_REWARDED_AD_UNIT_NAME))
        }

        return placementNamesArrayList
    }

    fun getInterstitialAdTypeLoadedCount(): Int {
        return interstitialController.getLoadedAdUnitCount()
    }

    /**
     * Returns the highest loaded CPM an interstitial slot could show. It starts from the
     * interstitial controller's value and, when itCachingV3 enables the inclusions, raises it to
     * the best loaded rewarded revenue as weighted CPM and to RV_BACKFILL's CPM. Example:
     * interstitial 5.0 against rewarded revenue 0.008 at multiplier 0.5 (4.0) leaves 5.0.
     */
    fun getInterstitialAdTypeMaxLoadedCpm(): Double {
        var maxLoadedRevenue = interstitialController.getMaxLoadedCpmCount()
        if (maxFeatureController.itCachingV3.isFeatureEnabled()) {
            if (maxFeatureController.itCachingV3.isRewardedVideoInclusionEnabled) {
                maxLoadedRevenue = maxOf(
                    maxLoadedRevenue,
                    rewardedVideosController.getMaxLoadedRevenue() * 1000 * maxFeatureController.itCachingV3.rewardedVideoInclusionMultipliers
                )
            }
            if (maxFeatureController.itCachingV3.isRewardedVideoBackfillInclusionEnabled) {
                // Reads RV_BACKFILL's stored revenue without checking its loaded flag. A missing
                // unit counts as 0.0.
                val rvBackfillCpm = getAdUnitForName("RV_BACKFILL")?.revenue?.times(1000) ?: 0.0
                if (rvBackfillCpm > maxLoadedRevenue) {
                    maxLoadedRevenue = rvBackfillCpm
                }
            }
        }
        return maxLoadedRevenue
    }

    fun getInterstitialMaxLoadedCpm(): Double {
        return interstitialController.getMaxLoadedCpmCount()
    }

    /**
     * Only the interstitial controller's own placement names, with no rewarded units mixed in.
     */
    override fun getInterstitialAdTypeNames(): List<String> {
        return interstitialController.getInterstitialPlacementNames()
    }

    /**
     * Checks pure interstitial units in the interstitial controller's order and ignores the mixed
     * placement ranking.
     */
    override fun isInterstitialAdTypeAvailable(): Boolean {
        if (!initSdkComplete) return false

        Logger.d("Mediation: Max:", "MaxController: isInterstitialAdTypeAvailable")

        for (placement in getInterstitialAdTypeNames()) {
            if (interstitialController.isAvailable(placement)) {
                return true
            }
        }

        return false
    }

    /**
     * Names come from the rewarded controller's map. RV_BACKFILL is held by the interstitial
     * controller and so is not among them.
     */
    override fun getRewardedVideoAdTypeNames(): List<String> {
        return getAdUnitNamesForAdType("REWARDED")
    }

    /**
     * With rvCachingV3, the feature's show list is sorted by revenue, highest first. Otherwise the
     * fixed order VIDEO_1, VIDEO_2, RV_BACKFILL is kept, unless rvCaching adds the interstitial
     * controller's rewarded placement names, in which case the whole list is sorted by revenue.
     * Names without an ad unit weigh 0.0 and stay in the list.
     */
    override fun getRewardedVideoPlacementNames(): List<String> {
        val placementNamesArrayList = ArrayList<String>()
        if (maxFeatureController.maxRewardedVideoFeatureController.rvCachingV3.isFeatureEnabled) {
            placementNamesArrayList.addAll(maxFeatureController.maxRewardedVideoFeatureController.rvCachingV3.adUnitsToShow)
            if (placementNamesArrayList.size > 1)
                placementNamesArrayList.sortWith{ placementOne, placementTwo ->
                    (getAdUnitForName(placementTwo)?.revenue ?: 0.0).compareTo(getAdUnitForName(placementOne)?.revenue ?: 0.0)
                }
        } else {
            placementNamesArrayList.addAll(listOf("VIDEO_1", "VIDEO_2", "RV_BACKFILL"))
            if (AdmonMediation.instance.featureController.rvCaching.isFeatureEnabled) {
                placementNamesArrayList.addAll(interstitialController.getRewardedVideoPlacementNames().filterNotNull())
                if (placementNamesArrayList.size > 1)
                    placementNamesArrayList.sortWith{ placementOne, placementTwo ->
                        (getAdUnitForName(placementTwo)?.revenue ?: 0.0).compareTo(getAdUnitForName(placementOne)?.revenue ?: 0.0)
                    }
            }
        }
        for (placement in placementNamesArrayList) {
            val adUnit = getAdUnitForName(placement) ?: continue
            Logger.d("Mediation: Max:", "MaxController: getRewardedVideoPlacementNames -> ${adUnit.name} : ${adUnit.revenue}")
        }
        return placementNamesArrayList
    }

    fun getRewardedVideoMaxLoadedRevenue(): Double {
        return rewardedVideosController.getMaxLoadedRevenue()
    }

    /**
     * Checks the rewarded controller's own units only, with no interstitial units.
     */
    override fun isRewardedVideoAdTypeAvailable(): Boolean {
        if (!initSdkComplete) return false

        Logger.d("Mediation: Max:", "MaxController: isRewardedVideoAdTypeAvailable")

        for (placement in getRewardedVideoAdTypeNames()) {
            if (rewardedVideosController.isAvailable(placement)) {
                return true
            }
        }

        return false
    }

    /**
     * Back-to-back ads get the first chance. If that controller shows nothing, only the first
     * available placement in the ranked list is tried, and a failed show does not fall through to
     * later ones. Any miss is reported to the decision maker as an interstitial display failure,
     * except when the SDK is not ready, which returns false without reporting.
     */
    override fun showInterstitialPlacement(): Boolean {
        if (!initSdkComplete) return false

        Logger.d("Mediation: Max:", "MaxController: showInterstitialPlacement")

        var isAdShown = false
        val placementsToCheck = getInterstitialPlacementNames()

        if (interstitialController.backToBackController.showAnyAdAvailable()) {
            isAdShown = true
        }
        else {

            for (placement in placementsToCheck) {
                val adUnit = getAdUnitForName(placement) ?: continue
                when (adUnit.mediationAdType) {
                    1 -> {
                        if (interstitialController.isAvailable(placement)) {
                            // Marks the unit with interpreted type 1 before showing and clears the
                            // mark when show returns false.
                            interstitialController.setInterpretedAdType(placement, 1)
                            isAdShown = interstitialController.show(placement)
                            if (!isAdShown) interstitialController.resetInterpretedAdType()
                            break
                        }
                    }
                    3 -> {
                        if (rewardedVideosController.isAvailable(placement)) {
                            // A rewarded unit shown in an interstitial slot is likewise marked
                            // with type 1 first.
                            rewardedVideosController.setInterpretedAdType(placement, 1)
                            isAdShown = rewardedVideosController.show(placement)
                            if (!isAdShown) rewardedVideosController.resetInterpretedAdType()
                            break
                        }
                    }
                    else -> {
                        Logger.e("Mediation: Max:", "showInterstitialPlacement placement not eligible")
                    }
                }
            }
        }

        if (!isAdShown) AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdDisplayFailed("INTERSTITIAL", "Interstitial not available")

        return isAdShown
    }

    /**
     * Like showMidPuzzlePlacement, this checks placements in order and returns true for the first
     * interstitial or rewarded unit that is available.
     */
    override fun isMidPuzzlePlacementAvailable(): Boolean {
        if (!initSdkComplete) {
            Logger.d("Mediation: Max:", "MaxController: MidPuzzleAds: SDK initialization not complete")
            return false
        }

        // Uses the same list that showMidPuzzlePlacement walks, so availability and show agree on
        // the order of candidates.
        val midPuzzleAvailablePlacementNameList = getMidPuzzlePlacementNames()
        Logger.d("Mediation: Max:", "MaxController: MidPuzzleAds: placement names to check: $midPuzzleAvailablePlacementNameList")

        // Any available eligible placement makes the mid puzzle ad available
        for (placement in midPuzzleAvailablePlacementNameList) {
            val adUnit = getAdUnitForName(placement) ?: continue

            when (adUnit.mediationAdType) {
                1 -> {
                    Logger.d("Mediation: Max:", "MaxController: MidPuzzleAds: checking interstitial availability for: $placement")
                    if (interstitialController.isAvailable(placement)) return true
                }
                3 -> {
                    Logger.d("Mediation: Max:", "MaxController: MidPuzzleAds: checking rewarded video availability for: $placement")
                    if (rewardedVideosController.isAvailable(placement)) return true
                }
                else -> {
                    Logger.e("Mediation: Max:", "MaxController: MidPuzzleAds: placement not eligible: $placement")
                }
            }
        }

        Logger.d("Mediation: Max:", "MaxController: MidPuzzleAds: no eligible placements available")
        return false
    }

    /**
     * Follows the same first-available rule as showInterstitialPlacement and marks the unit with
     * interpreted type 5. There is no back-to-back step, and a miss is reported as
     * MID_INTERSTITIAL.
     */
    override fun showMidPuzzlePlacement(): Boolean {
        if (!initSdkComplete) {
            Logger.d("Mediation: Max:", "MaxController: MidPuzzleAds: SDK initialization not complete")
            return false
        }

        val midPuzzleAvailablePlacementNameList = getMidPuzzlePlacementNames()
        Logger.d("Mediation: Max:", "MaxController: MidPuzzleAds: available placement names: $midPuzzleAvailablePlacementNameList")

        var isAdShown = false

        // Try to show the first available placement
        for (placement in midPuzzleAvailablePlacementNameList) {
            val adUnit = getAdUnitForName(placement) ?: continue

            when (adUnit.mediationAdType) {
                1 -> {
                    if (interstitialController.isAvailable(placement)) {
                        Logger.d("Mediation: Max:", "MaxController: MidPuzzleAds: interstitial available for: $placement, attempting to show")
                        interstitialController.setInterpretedAdType(placement, 5)
                        isAdShown = interstitialController.show(placement)
                        Logger.d("Mediation: Max:", "MaxController: MidPuzzleAds: interstitial show result: $isAdShown")
                        if (!isAdShown) {
                            interstitialController.resetInterpretedAdType()
                        }
                        break
                    }
                }
                3 -> {
                    if (rewardedVideosController.isAvailable(placement)) {
                        Logger.d("Mediation: Max:", "MaxController: MidPuzzleAds: rewarded video available for: $placement, attempting to show")
                        rewardedVideosController.setInterpretedAdType(placement, 5)
                        isAdShown = rewardedVideosController.show(placement)
                        Logger.d("Mediation: Max:", "MaxController: MidPuzzleAds: rewarded video show result: $isAdShown")
                        if (!isAdShown) {
                            rewardedVideosController.resetInterpretedAdType()
                        }
                        break
                    }
                }
                else -> {
                    Logger.e("Mediation: Max:", "MaxController: MidPuzzleAds: placement not eligible: $placement")
                }
            }
        }

        if (!isAdShown) {
            Logger.d("Mediation: Max:", "MaxController: MidPuzzleAds: failed to show any mid puzzle ad, firing display failed callback")
            // Notify that mid puzzle ad display failed
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdDisplayFailed("MID_INTERSTITIAL", "MidPuzzleAd not available")
        }

        return isAdShown
    }

    /**
     * Tries rewarded back-to-back first, then the first available placement in the rewarded
     * ranking. An interstitial unit found there is shown marked with type 3, and onAdHidden runs
     * its reward logic when it closes.
     */
    override fun showRewardedVideoPlacement(): Boolean {
        if (!initSdkComplete) return false

        Logger.d("Mediation: Max:", "MaxController: showRewardedVideo")

        var isAdShown = false
        val placementsToCheck = getRewardedVideoPlacementNames()

        if (rewardedVideosController.backToBackController.showAnyAdAvailable()) {
            isAdShown = true
        }
        else {

            for (placement in placementsToCheck) {
                val adUnit = getAdUnitForName(placement)

                if (adUnit == null) {
                    // Logs the whole merged map to show which names exist when a ranked name has
                    // no unit.
                    Logger.d("Mediation: Max:", "MaxController: showRewardedVideo $placement is null with map ${getNameToAdUnitMap()}")
                    continue
                }
                when (adUnit.mediationAdType) {
                    3 -> {
                        Logger.d("Mediation: Max:", "MaxController: showRewardedVideoPlacement -> going to check $placement")
                        if (rewardedVideosController.isAvailable(placement)) {
                            Logger.d("Mediation: Max:", "MaxController: showRewardedVideoPlacement -> $placement is available")
                            rewardedVideosController.setInterpretedAdType(placement, 3)
                            isAdShown = rewardedVideosController.show(placement)
                            if (!isAdShown) {
                                Logger.d("Mediation: Max:", "MaxController: showRewardedVideoPlacement -> $placement show failure")
                                rewardedVideosController.resetInterpretedAdType()
                            }
                            break
                        }
                    }
                    1 -> {
                        if (interstitialController.isAvailable(placement)) {
                            interstitialController.setInterpretedAdType(placement, 3)
                            isAdShown = interstitialController.show(placement)
                            if (!isAdShown) interstitialController.resetInterpretedAdType()
                            break
                        }
                    }
                    else -> {
                        Logger.e("Mediation: Max:", "showRewardedVideo placement not eligible")
                    }
                }
            }
        }

        if (!isAdShown) AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdDisplayFailed("REWARDED", "Rewarded Video not available")

        return isAdShown
    }

    /**
     * Shows the first available pure interstitial unit, marked with type 1. There is no
     * back-to-back step, and misses are reported as in showInterstitialPlacement.
     */
    override fun showInterstitialAdType(): Boolean {
        if (!initSdkComplete) return false

        Logger.d("Mediation: Max:", "MaxController: isInterstitialAdTypeAvailable")

        var adShown = false
        for (placement in getInterstitialAdTypeNames()) {
            if (interstitialController.isAvailable(placement)) {
                interstitialController.setInterpretedAdType(placement, 1)
                adShown = interstitialController.show(placement)
                if (!adShown) interstitialController.resetInterpretedAdType()
                break
            }
        }

        if (!adShown) AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdDisplayFailed("INTERSTITIAL", "Interstitial not available")
        return adShown
    }

    /**
     * The rewarded counterpart of showInterstitialAdType: it covers only the rewarded controller's
     * own units, marked with type 3.
     */
    override fun showRewardedVideoAdType(): Boolean {
        if (!initSdkComplete) return false

        Logger.d("Mediation: Max:", "MaxController: showRewardedVideoAdType")

        var adShown = false
        for (placement in getRewardedVideoAdTypeNames()) {
            if (rewardedVideosController.isAvailable(placement)) {
                rewardedVideosController.setInterpretedAdType(placement, 3)
                adShown = rewardedVideosController.show(placement)
                if (!adShown) rewardedVideosController.resetInterpretedAdType()
                break
            }
        }

        if (!adShown) AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdDisplayFailed("REWARDED", "Rewarded Video not available")
        return adShown
    }

    /**
     * Returns true before SDK init because the request is only stored. handleBannerShow replays it
     * once onInitialized sets initSdkComplete.
     */
    override fun showBanner(): Boolean {
        shouldShowBanner = true

        if (!initSdkComplete) return true

        Logger.d("Mediation: Max:", "MaxController: showBanner")

        return bannerController.show()
    }

    /**
     * A hide before init returns false but still clears the stored request, so no banner is
     * replayed later.
     */
    override fun hideBanner(): Boolean {
        shouldShowBanner = false

        if (!initSdkComplete) return false

        Logger.d("Mediation: Max:", "MaxController: hideBanner")

        return bannerController.hide()
    }

    /**
     * On resume, feature controllers run first, then any pending banner replay and the banner
     * controller's resume. After that comes an app-open attempt, made only when the game status,
     * the session eligibility and the surfacing rules all allow it.
     */
    override fun onAppResume(fromApp: Boolean) {
        maxFeatureController.appResume()
        handleBannerShow()
        bannerController.appResume(fromApp)
        if (AdmonMediation.instance.admonConfig.getGameStatusToShowAppOpen()
            && maxFeatureController.surfacingAppOpen.isAppOpenAdsEligibleInTheSession()
            && maxFeatureController.surfacingAppOpen.canShowAppOpen()) {
            showAppOpen()
        }
        // Cleared on every resume, after the app-open check has run.
        AdmonMediation.instance.mediation.mediationData.screenAfterAppPause = ""

        // Android only. At most one of the two replays runs per resume, the interstitial one
        // first, and nothing runs when no displayed ad was stored. The close flag is then set, so
        // a late onAdHidden skips the hidden logic.
        if (MediationUtil.isAndroid()) {
            // Report the close of a shown ad whose hidden callback never arrived
            if (interstitialShownReported && !interstitialCloseReported) {
                displayedMaxAdInfo?.let {
                    interstitialController.onAdHiddenLogic(it)
                    interstitialCloseReported = true
                }
            }
            else if (rewardedShownReported && !rewardedCloseReported) {
                displayedMaxAdInfo?.let {
                    rewardedVideosController.onAdHiddenLogic(it)
                    rewardedCloseReported = true
                }
            }
        }
    }

    override fun onAppPause() {
        maxFeatureController.appPause()
        bannerController.appPause()
    }

    fun onPuzzleClear() {
        maxFeatureController.onPuzzleClear()
    }

    override fun showMediationDebugger() {
        maxPlatform.showMediationDebugger()
    }

    override fun getFeatureControllerInstance(): FeatureControllerInterface {
        return maxFeatureController
    }

    val maxFeatureControllerInstance: MaxFeatureController get() = maxFeatureController

    fun isSdkInitialized(): Boolean = initSdkComplete

    /**
     * Runs the post-init sequence. Networks start first, then the config's ad units are installed
     * and each format controller is initialized. initSdkComplete is set only after that, so
     * showBanner, called by handleBannerShow, reaches the banner controller instead of returning
     * early.
     */
    fun onInitialized() {
        Logger.d("Mediation: Max:", "MaxController: Ad SDK initialization finished")

        val runtimeDownloadTime = AdmonMediation.instance.mediation.mediationData.runtimeDownloadTime
        val sessionNumOfTheDay = AdmonMediation.instance.applicationData.sessionNumOfTheDay.toString()
        // Example: a runtime download time of 1500 gives true@1500, and no download (0) gives
        // false@0.
        val downloadData = (runtimeDownloadTime > 0L).toString() + "@" + runtimeDownloadTime
        AdmonMediation.instance.mediation.trackAd("", "init_callback", downloadData, "success", "", sessionNumOfTheDay)

        val consentData = maxPlatform.hasUserConsent().toString() + "@true"
        // The flag is inverted, so the first field is true when do-not-sell is off.
        val doNotSellData = (!maxPlatform.isDoNotSell()).toString() + "@true"
        AdmonMediation.instance.mediation.trackAd("", "consent", consentData, doNotSellData, "", "")

        checkAndInitNetworks()
        updateAdUnits()
        checkAndInitAdUnits()
        initSdkComplete = true
        handleBannerShow()

        // Prebid and the custom adapter data are started after the ad units are ready. The custom
        // adapter load runs only when the config enables it.
        AdmonMediation.instance.featureController.prebidManager?.initialisePrebidSdk()

        val bannerVariant = AdmonMediation.instance.mediation.mediationConfig.bannerVariant
        val interstitialVariant = AdmonMediation.instance.mediation.mediationConfig.interstitialVariant
        val videoVariant = AdmonMediation.instance.mediation.mediationConfig.videoVariant
        if (AdmonMediation.instance.admonConfig.featureCustomAdapterEnabled()) {
            CustomAdapterController.instance.loadCustomAdapterData(
                AdmonMediation.instance.admonConfig.gameId(),
                MediationUtil.getEnvString(),
                AdmonMediation.instance.applicationData.firstSessionOfTheDay,
                bannerVariant,
                interstitialVariant,
                videoVariant,
                AdmonMediation.instance.mediation.getConsentStatus()
            )
        }
    }

    /**
     * Installs the config's ad unit lists into each controller. Empty lists are skipped, which
     * leaves whatever the controller already holds.
     */
    private fun updateAdUnits() {
        Logger.d("Mediation: Max:", "MaxController: updateAdUnits")

        val mediationConfig = AdmonMediation.instance.mediation.mediationConfig

        var bannerAdUnits = mediationConfig.bannerAdUnit
        // When the confirmed-click alternate is active, the config's banner list is replaced by
        // that single unit.
        if (maxFeatureController.confirmedClick.isFeatureEnabled() && maxFeatureController.confirmedClick.isAlternateAdUnitActive()) {
            bannerAdUnits = listOf(maxFeatureController.confirmedClick.getAlternateAdUnit())
        }
        if (bannerAdUnits.isNotEmpty()) bannerController.updateAdUnit("BANNER", bannerAdUnits)

        val interstitialAdUnits = mediationConfig.interstitialAdUnit
        if (interstitialAdUnits.isNotEmpty()) interstitialController.updateAdUnit("INTERSTITIAL", interstitialAdUnits)

        val rvBackfillAdUnits = mediationConfig.rvBackfillAdUnit
        // RV_BACKFILL is registered with the interstitial controller, not the rewarded one. It is
        // skipped entirely while reduced rewarded video is on.
        if (rvBackfillAdUnits.isNotEmpty() && !AdmonMediation.instance.featureController.reducedRewardedVideo.isFeatureEnabled)
            interstitialController.updateAdUnit("RV_BACKFILL", rvBackfillAdUnits)

        val videoAdUnits = mediationConfig.videoAdUnit
        if (videoAdUnits.isNotEmpty()) rewardedVideosController.updateAdUnit("VIDEO", videoAdUnits)

        val appOpenAdUnits = mediationConfig.appOpenAdUnit
        if (appOpenAdUnits.isNotEmpty()) maxAppOpen.updateAdUnit("APP_OPEN", appOpenAdUnits)
    }

    /**
     * The banner, interstitial and rewarded controllers always initialize. App open units
     * initialize only when the session allows app open ads or the screen transition feature is
     * eligible.
     */
    private fun checkAndInitAdUnits() {
        Logger.d("Mediation: Max:", "MaxController: checkAndInitAdUnits")
        bannerController.initialize()
        interstitialController.initialize()
        rewardedVideosController.initialize()
        if (maxFeatureController.surfacingAppOpen.isAppOpenAdsEligibleInTheSession() ||
            AdmonMediation.instance.featureController.screenTransitionAds.featureEligibility) {
            maxAppOpen.initializeAdUnits()
        }
    }

    private fun checkAndInitNetworks() {
        Logger.d("Mediation: Max:", "MaxController: checkAndInitNetworks")
        maxAmazon.initialize()
    }

    /**
     * Picks the reload path after a close. Placement 1 runs the itCachingV3 reload below,
     * placement 3 runs the rvCachingV3 reload, and other placements do nothing.
     */
    private suspend fun checkAndReload(gamePlacement: Int) {
        when(gamePlacement) {
            1 -> checkAndReload()
            3 -> maxFeatureController.maxRewardedVideoFeatureController.rvCachingV3.checkAndReload()
        }
    }

    /**
     * Replaces cheap loaded ads after a show. Units are visited in ascending revenue, and only
     * loaded units named in the feature's reload list are handled. An interstitial (name contains
     * INTERSTITIAL, any case) or, with rewarded inclusion on, a VIDEO unit is reloaded when its
     * CPM is below the matching threshold. Each such unit uses up one of the reload count, whether
     * it was reloaded or not.
     */
    internal suspend fun checkAndReload() {
        Logger.d("Mediation: Max:", "MaxController: MaxMultipleInterstitials: checkAndReload")

        if (!maxFeatureController.itCachingV3.isFeatureEnabled()) return

        val reloadAdUnitList = maxFeatureController.itCachingV3.getReloadAdUnits()
        var reloadAdUnitCount = maxFeatureController.itCachingV3.getReloadAdUnitCount()
        if (reloadAdUnitCount == 0 || reloadAdUnitList.isEmpty()) return

        val reloadCpmThresholdForIt = maxFeatureController.itCachingV3.getReloadCpmThresholdForIt()
        val reloadCpmThresholdForRv = maxFeatureController.itCachingV3.getReloadCpmThresholdForRv()

        // Uses the keys of a freshly merged map, so sorting here does not touch the controllers'
        // maps.
        val keys = getNameToAdUnitMap().keys.toMutableList()
        keys.sortWith { nameOne, nameTwo ->
            (getAdUnitForName(nameOne)?.revenue ?: 0.0).compareTo(getAdUnitForName(nameTwo)?.revenue ?: 0.0)
        }
        for (key in keys) {
            if (reloadAdUnitList.contains(key)) {
                val adUnit = getAdUnitForName(key)
                if (adUnit == null || !adUnit.loaded) continue

                if (key.contains("INTERSTITIAL", true)) {
                    Logger.d("Mediation: Max:", "MaxController: MaxMultipleInterstitials: checkAndReload: name - $key cpm - ${adUnit.revenue * 1000} threshold - $reloadCpmThresholdForIt")

                    val cpm = adUnit.revenue * 1000

                    // Example: with a count of 2, units at revenue 0.001 and 0.002, and a
                    // threshold of 1.5, the first (CPM 1.0) reloads as success, the second (CPM
                    // 2.0) is kept as fail, and the count reaches 0.
                    val status = if (cpm < reloadCpmThresholdForIt) {
                        interstitialController.reload(adUnit.name)
                        "success"
                    } else "fail"

                    reloadAdUnitCount--

                    val data = cpm.toString() + "@" + reloadCpmThresholdForIt

                    val impressions = adUnit.adUnitId + "@" + adUnit.name

                    AdmonMediation.instance.mediation.trackAd("multiple_interstitials", "ad_destroy", status, "ad_shown", data, impressions)
                }
                else if (key.contains("VIDEO", true) && maxFeatureController.itCachingV3.isRewardedVideoInclusionEnabled) {
                    Logger.d("Mediation: Max:", "MaxController: MaxMultipleInterstitials: checkAndReload: name - $key cpm - ${adUnit.revenue * 1000} threshold - $reloadCpmThresholdForRv")

                    val cpm = adUnit.revenue * 1000

                    val status = if (cpm < reloadCpmThresholdForRv) {
                        rewardedVideosController.reload(adUnit.name, "ad_shown")
                        "success"
                    } else "fail"

                    reloadAdUnitCount--

                    val data = cpm.toString() + "@" + reloadCpmThresholdForRv

                    val impressions = adUnit.adUnitId + "@" + adUnit.name

                    AdmonMediation.instance.mediation.trackAd("multiple_interstitials", "ad_destroy", status, "ad_shown", data, impressions)
                }
            }

            // Names outside the reload list, unloaded units and RV_BACKFILL never decrement the
            // count, so the loop may visit every key.
            if (reloadAdUnitCount <= 0) break
        }
    }

    /**
     * Handles only types 1 and 3; other types are ignored. A rewarded reload without a reason is
     * tagged ad_shown.
     */
    fun reloadAdUnit(adType: Int, adUnitName: String, reloadReason: String? = null) {
        when (adType) {
            1 -> interstitialController.reload(adUnitName)
            3 -> rewardedVideosController.reload(adUnitName, reloadReason ?: "ad_shown")
        }
    }

    /**
     * Both thresholds come from rvCachingV3, the interstitial one for type 1. Any other type gets
     * 0.0.
     */
    suspend fun getReloadCpmThreshold(adType: Int): Double {
        return when (adType) {
            1 -> maxFeatureController.maxRewardedVideoFeatureController.rvCachingV3.reloadCpmThresholdForIt
            3 -> {
                maxFeatureController.maxRewardedVideoFeatureController.rvCachingV3.reloadCpmThreshold
            }
            else -> 0.0
        }
    }

    /**
     * Searches rewarded, interstitial, banner, then app open, and returns the first hit.
     * getMediationAdTypeForAdUnitId searches in a different order, starting with banner.
     */
    override fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        var adUnit: AdUnit? = rewardedVideosController.getAdUnitForAdUnitId(adUnitId)
        if (adUnit == null) adUnit = interstitialController.getAdUnitForAdUnitId(adUnitId)
        if (adUnit == null) adUnit = bannerController.getAdUnitForAdUnitId(adUnitId)
        if (adUnit == null) adUnit = maxAppOpen.getAdUnitForAdUnitId(adUnitId)
        return adUnit
    }

    /**
     * Builds the merged map on every call, so each lookup copies all four controller maps.
     */
    fun getAdUnitForName(placementName: String): AdUnit? {
        return getNameToAdUnitMap()[placementName]
    }

    /**
     * RV_BACKFILL sits in the interstitial map but is left out of INTERSTITIAL and returned only
     * for RV_BACKFILL. Unknown types give an empty list.
     */
    fun getAdUnitNamesForAdType(adType: String): List<String> {
        val adUnitNames = ArrayList<String>()
        when (adType) {
            "INTERSTITIAL" -> {
                for ((_, adUnit) in interstitialController.getNameToAdUnitMap()) {
                    if (adUnit != null && adUnit.name != "RV_BACKFILL") adUnitNames.add(adUnit.name)
                }
            }
            "REWARDED" -> {
                for ((_, adUnit) in rewardedVideosController.getNameToAdUnitMap()) {
                    if (adUnit != null) adUnitNames.add(adUnit.name)
                }
            }
            "BANNER" -> {
                for ((_, adUnit) in bannerController.getNameToAdUnitMap()) {
                    if (adUnit != null) adUnitNames.add(adUnit.name)
                }
            }
            "RV_BACKFILL" -> {
                for ((_, adUnit) in interstitialController.getNameToAdUnitMap()) {
                    if (adUnit != null && adUnit.name == "RV_BACKFILL") adUnitNames.add(adUnit.name)
                }
            }
            "APP_OPEN" -> {
                for ((_, adUnit) in maxAppOpen.getNameToAdUnitMap()) {
                    if (adUnit != null) adUnitNames.add(adUnit.name)
                }
            }
        }
        return adUnitNames
    }

    /**
     * Looks up by numeric mediation type. Type 1 includes RV_BACKFILL, and unknown types give an
     * empty list.
     */
    fun getAdUnitsForAdType(adType: Int): Collection<AdUnit> {
        return when (adType) {
            3 -> rewardedVideosController.getNameToAdUnitMap().values.filterNotNull()
            1 -> interstitialController.getNameToAdUnitMap().values.filterNotNull()
            2 -> bannerController.getNameToAdUnitMap().values.filterNotNull()
            4 -> maxAppOpen.getNameToAdUnitMap().values.filterNotNull()
            else -> listOf()
        }

    }

    /**
     * Merges in the order banner, interstitial, rewarded, app open, so a name present in two
     * controllers resolves to the later one. The result is a new map, but the AdUnit objects in it
     * are the controllers' own, so field writes made through it reach them.
     */
    private fun getNameToAdUnitMap(): HashMap<String, AdUnit?> {
        val nameToAdUnitMap = HashMap<String, AdUnit?>()
        nameToAdUnitMap.putAll(bannerController.getNameToAdUnitMap())
        nameToAdUnitMap.putAll(interstitialController.getNameToAdUnitMap())
        nameToAdUnitMap.putAll(rewardedVideosController.getNameToAdUnitMap())
        nameToAdUnitMap.putAll(maxAppOpen.getNameToAdUnitMap())
        return HashMap(nameToAdUnitMap)
    }

    /**
     * Replays stored banner requests after init and on every resume. A stored Flutter hide (false)
     * is not replayed.
     */
    private fun handleBannerShow() {
        if (shouldShowBanner) showBanner()
        if (shouldShowFlutterBanner) showOrHideFlutterBanner(shouldShowFlutterBanner)
    }

    /**
     * Tracks request_start for every non-banner unit. The impressions field is the unit id, two
     * empty fields and the request count, joined by @. The feature controller is told about banner
     * requests as well.
     */
    fun onAdRequestStarted(adUnitId: String) {
        val adUnit = getAdUnitForAdUnitId(adUnitId)

        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxController: adUnit not present  in onAdRequestStarted. AdUnitId - $adUnitId")
            return
        }

        Logger.d("Mediation: Max:", "MaxController: Ad request started - ${adUnit.name} - ${adUnit.requestCount}")

        if (adUnit.mediationAdType != 2) AdmonMediation.instance.mediation.trackAdWithAdUnit(
            adUnit,
            "request_start",
            "success",
            "",
            adUnit.adUnitId + "@@@" + adUnit.requestCount
        )

        AdmonMediation.instance.featureController.onAdRequest(adUnit.name)
    }

    /**
     * Handles a load failure. It tracks the time since request@time since load, the trimmed error,
     * and the unit id@empty@waterfall@request count. It then fires external adapter and latency
     * tracking, calls the owning controller by mediation type, and finally notifies the feature
     * controllers.
     */
    fun onAdLoadFailed(adUnitId: String, maxError: MaxErrorInfo) {
        val adUnit = getAdUnitForAdUnitId(adUnitId)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxController: adUnit not present  in onAdLoadFailed. AdUnitId - $adUnitId")
            return
        }

        Logger.d("Mediation: Max:", "MaxController: Ad load failed - ${adUnit.name} Error - $maxError")

        val data = adUnit.adTimeSinceRequest.toString() + "@" + adUnit.adTimeSinceLoad

        val code = MediationUtil.trimError(maxError.errorMessage)

        val impressions = adUnit.adUnitId + "@" + "@" + (maxError.waterfallName ?: "") + "@" + adUnit.requestCount
        AdmonMediation.instance.mediation.trackAdWithAdUnit(adUnit, "load_fail", data, code, impressions)

        ExternalCustomAdapterController.instance.fireRequestTrackingForExternalFlowLogic(adUnit.mediationAdType,
            adUnit.adUnitId, false)
        AdmonMediation.instance.featureController.latencyTracking.sendAdLoadFailedTracking(adUnit, maxError)

        when (getMediationAdTypeForAdUnitId(adUnitId)) {
            3 -> rewardedVideosController.onAdLoadFailed(adUnitId, maxError.errorMessage, maxError.waterfallName)
            1 -> interstitialController.onAdLoadFailed(adUnitId, maxError.errorMessage, maxError.waterfallName)
            2 -> bannerController.onAdLoadFailed(adUnitId, maxError.errorMessage)
            4 -> maxAppOpen.onAdLoadFailed(adUnitId, maxError.errorMessage, maxError.waterfallName)
        }
        AdmonMediation.instance.featureController.onAdLoadFailed(adUnit)
    }

    /**
     * Flutter banners are looked up in the banner controller's Flutter set, and everything else by
     * id across all controllers.
     */
    fun onAdLoaded(maxAd: MaxAdInfo) {
        val adUnit: AdUnit? = if (maxAd.isFlutterBanner) bannerController.getFlutterBannerAdUnit(maxAd.adUnitId) else getAdUnitForAdUnitId(maxAd.adUnitId)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxController: adUnit not present in onAdLoaded. AdUnitId - ${maxAd.adUnitId}")
            return
        }

        Logger.d("Mediation: Max:", "MaxController: Ad loaded - ${adUnit.name}")
        Logger.d("Mediation: Max:", "ForceClose MaxController: Ad loaded - ${adUnit.name}" + " network = " + adUnit.loadedNetwork)

        // Under automation, revenue is zeroed, and a banner may have this callback re-run after
        // the configured delay in seconds. In that case it returns now, so the load is handled
        // only on the re-run.
        if (AdmonMediation.instance.isAutomationRunning) {
            adUnit.revenue = 0.0
            if (AutomationData.instance.getShouldDelayBanner(adUnit)){
                val timeInSec = AutomationData.instance.getDelayTimeForBanner(adUnit)
                if (timeInSec > 0) {
                    Logger.e("Automation:", "LoadAfter: scheduling load call after " + timeInSec
                            + " secs adunit name = " + adUnit.name)
                    ExecutorUtil.scheduleTask({ onAdLoaded(maxAd) }, timeInSec * 1000L)
                    return
                }
            }
        }

        // Banner loads are not tracked here. Example: revenue 0.0025 is reported as CPM 2.500000
        // after the network name.
        if (adUnit.mediationAdType != 2) {
            val data = adUnit.adTimeSinceRequest.toString() + "@" + adUnit.adTimeSinceView
            val code = maxAd.networkName + "@" + MediationUtil.formatStringDouble(maxAd.revenue * 1000, "%.6f")
            val impressions = adUnit.adUnitId + "@" + maxAd.networkPlacement + "@" + (maxAd.waterfallName ?: "") + "@" + adUnit.requestCount

            AdmonMediation.instance.mediation.trackAdWithAdUnit(adUnit, "load", data, code, impressions)
        }

        CustomAdapterController.instance.incrementLoadCountForAdUnit(adUnit.adUnitId)
        ExternalCustomAdapterController.instance.fireRequestTrackingForExternalFlowLogic(adUnit.mediationAdType, adUnit.adUnitId, true)

        // Runs before the per-type dispatch, so the controllers see the unit already marked loaded
        // with its new revenue, network and load time.
        updateAdInfo(adUnit, maxAd)
        AdmonMediation.instance.featureController.latencyTracking.sendAdLoadedTracking(adUnit, maxAd)

        val adType = getMediationAdTypeForAdUnitId(maxAd.adUnitId)
        when (adType) {
            3 -> rewardedVideosController.onAdLoaded(maxAd)
            1 -> interstitialController.onAdLoaded(maxAd)
            2 -> bannerController.onAdLoaded(maxAd)
            4 -> maxAppOpen.onAdLoaded(maxAd.placement)
        }

        if (adType == 1 || adType == 3) {
            AdmonMediation.instance.featureController.memoryTracking.sendTracking(adUnit, "load", getAdUnitCounts())
        }

        // After dispatch, automation may overwrite the network name that updateAdInfo stored.
        if (AdmonMediation.instance.isAutomationRunning) {
            if (AutomationData.instance.getNetworkName(adUnit).isNotEmpty()) {
                adUnit.loadedNetwork = AutomationData.instance.getNetworkName(adUnit)
            }
        }

        AdmonMediation.instance.featureController.onAdLoaded(adUnit)
    }

    /**
     * Copies the SDK's view of the ad onto the unit. Revenue is per impression, so the CPM used
     * elsewhere is revenue times 1000.
     */
    private fun updateAdInfo(adUnit: AdUnit, ad: MaxAdInfo) {
        adUnit.revenue = ad.revenue
        adUnit.loadedNetwork = ad.networkName
        adUnit.networkPlacement = ad.networkPlacement
        adUnit.creativeId = ad.adReviewCreativeId ?: ""
        adUnit.loaded = true
        adUnit.setLoadTimeStamp()
    }

    /**
     * Sends the banner and interstitial initialised counts followed by a fixed 3, for memory
     * tracking.
     */
    private fun getAdUnitCounts(): List<Int> {
        return listOf<Int>(bannerController.getNumberOfAdUnitsInitialised(), interstitialController.getNumberOfAdUnitsInitialised(), 3)
    }

    /**
     * A unit can be shown in a placement that is not its own, so routing has two levels. The
     * mediation type picks the controller that owns the unit, and that controller always receives
     * the properties call. The game placement picks whose logic handles the failure. Example: a
     * rewarded unit (type 3) shown mid-puzzle (placement 5) goes to midPuzzleController's logic
     * and rewardedVideosController's properties.
     */
    fun onAdDisplayFailed(maxAd: MaxAdInfo, maxError: String) {
        val adUnit: AdUnit? = if (maxAd.isFlutterBanner) bannerController.getFlutterBannerAdUnit(maxAd.adUnitId) else getAdUnitForAdUnitId(maxAd.adUnitId)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxController: adUnit not present  in onAdDisplayFailed. AdUnitId - ${maxAd.adUnitId}")
            return
        }

        Logger.d("Mediation: Max:", "MaxController: Ad view failed - ${adUnit.name}")

        val sessionAdImpression = adUnit.adTimeSinceLoad.toString() + "@" + adUnit.adTimeSinceView + "@" + adUnit.adTimeSinceGameViewRequest
        val adImpression = maxAd.networkName + "@" + MediationUtil.trimError(maxError)
        val impressions = adUnit.adUnitId + "@" + maxAd.placement + "@" + (maxAd.waterfallName ?: "") + "@" + adUnit.requestCount + "@" + adUnit.gameViewRequestCount
        AdmonMediation.instance.mediation.trackAdWithAdUnit(adUnit, "view_fail", sessionAdImpression, adImpression, impressions)
        // Banner failures leave the full-screen flag unchanged.
        if(adUnit.mediationAdType != 2){
            isAnyFullScreenAdPlaying = false
        }

        AdmonMediation.instance.featureController.onAdDisplayFailed(adUnit)

        val gamePlacement = adUnit.gamePlacement

        when (getMediationAdTypeForAdUnitId(maxAd.adUnitId)) {
            3 -> {
                when (gamePlacement) {
                    1 -> interstitialController.onAdDisplayFailedLogic(maxAd, maxError)
                    4 -> maxAppOpen.onAdDisplayFailedLogic(maxAd.placement, maxError)
                    5 -> midPuzzleController.onAdDisplayFailedLogic(maxAd.placement, maxError)
                    8 -> interstitialController.backToBackController.onAdDisplayFailed(maxAd, maxError)
                    9 -> rewardedVideosController.backToBackController.onAdDisplayFailed(maxAd, maxError)
                    10 -> adsOnInactivityController.onAdDisplayFailedLogic(maxAd, maxError)
                    else -> rewardedVideosController.onAdDisplayFailedLogic(maxAd, maxError)
                }
                rewardedVideosController.onAdDisplayFailedProperties(maxAd)
            }
            1 -> {
                when (gamePlacement) {
                    3 -> rewardedVideosController.onAdDisplayFailedLogic(maxAd, maxError)
                    4 -> maxAppOpen.onAdDisplayFailedLogic(maxAd.placement, maxError)
                    5 -> midPuzzleController.onAdDisplayFailedLogic(maxAd.placement, maxError)
                    7 -> screenTransitionController.onAdDisplayFailedLogic(maxAd, maxError)
                    8 -> interstitialController.backToBackController.onAdDisplayFailed(maxAd, maxError)
                    9 -> rewardedVideosController.backToBackController.onAdDisplayFailed(maxAd, maxError)
                    10 -> adsOnInactivityController.onAdDisplayFailedLogic(maxAd, maxError)
                    else -> interstitialController.onAdDisplayFailedLogic(maxAd, maxError)
                }
                interstitialController.onAdDisplayFailedProperties(maxAd)
            }
            2 -> bannerController.onAdDisplayFailed(maxAd, maxError)
            4 -> {
                when (gamePlacement) {
                    1 -> interstitialController.onAdDisplayFailedLogic(maxAd, maxError)
                    3 -> rewardedVideosController.onAdDisplayFailedLogic(maxAd, maxError)
                    7 -> screenTransitionController.onAdDisplayFailedLogic(maxAd, maxError)
                    10 -> adsOnInactivityController.onAdDisplayFailedLogic(maxAd, maxError)
                    else -> maxAppOpen.onAdDisplayFailedLogic(maxAd.placement, maxError)
                }
                maxAppOpen.onAdDisplayFailedProperties(maxAd.placement)
            }
        }

        // Clears any multiplier set for this show, such as the one set by showAnyStaAvailable.
        adUnit.showMultiplier = 1.0
    }

    /**
     * Tracks the view for non-banners and marks a full-screen ad as playing. It then routes by
     * type and placement, in the same way as onAdDisplayFailed.
     */
    fun onAdDisplayed(maxAd: MaxAdInfo) {
        val adUnit: AdUnit? = if (maxAd.isFlutterBanner) bannerController.getFlutterBannerAdUnit(maxAd.adUnitId) else getAdUnitForAdUnitId(maxAd.adUnitId)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxController: adUnit not present  in onAdDisplayed. AdUnitId - ${maxAd.adUnitId}")
            return
        }

        Logger.d("Mediation: Max:", "MaxController: Ad view - ${adUnit.name}")

        if (adUnit.mediationAdType != 2) {
            val sessionAdImpression = adUnit.adTimeSinceLoad.toString() + "@" + adUnit.adTimeSinceView + "@" + adUnit.adTimeSinceGameViewRequest
            // Revenue is converted to CPM here without the fixed six-digit format used in load
            // tracking.
            val adImpression = maxAd.networkName + "@" + maxAd.revenue  * 1000
            val impressions = adUnit.adUnitId + "@" + maxAd.placement + "@" + (maxAd.waterfallName ?: "") + "@" + adUnit.requestCount + "@" + adUnit.gameViewRequestCount
            AdmonMediation.instance.mediation.trackAdWithAdUnit(adUnit, "view", sessionAdImpression, adImpression, impressions)
            isAnyFullScreenAdPlaying = true
        }

        // On iOS, a full-screen ad pauses audio mediation, and also ads-on-inactivity unless the
        // ad is itself shown in placement 10. onAdHidden resumes both under the same conditions.
        if (MediationUtil.isIOS()) {
            if (adUnit.mediationAdType != 2) {
                AdmonMediation.instance.audioMediation.onAppPause()
                if (adUnit.gamePlacement != 10)
                    AdmonMediation.instance.featureController.adsOnInactivity.onAppPause()
            }
        }

        AdmonMediation.instance.featureController.onAdDisplayed(adUnit)

        val adType = getMediationAdTypeForAdUnitId(maxAd.adUnitId)
        val gamePlacement = adUnit.gamePlacement

        when (adType) {
            3 -> {
                when (gamePlacement) {
                    1 -> interstitialController.onAdDisplayedLogic(maxAd)
                    4 -> maxAppOpen.onAdDisplayedLogic(maxAd.placement)
                    5 -> midPuzzleController.onAdDisplayedLogic(maxAd.placement)
                    8 -> interstitialController.backToBackController.onAdDisplayed(maxAd)
                    9 -> rewardedVideosController.backToBackController.onAdDisplayed(maxAd)
                    10 -> adsOnInactivityController.onAdDisplayedLogic(maxAd)
                    else -> rewardedVideosController.onAdDisplayedLogic(maxAd)
                }
                rewardedVideosController.onAdDisplayedProperties(maxAd)
            }
            1 -> {
                when (gamePlacement) {
                    3 -> rewardedVideosController.onAdDisplayedLogic(maxAd)
                    4 -> maxAppOpen.onAdDisplayedLogic(maxAd.placement)
                    5 -> midPuzzleController.onAdDisplayedLogic(maxAd.placement)
                    7 -> screenTransitionController.onAdDisplayedLogic(maxAd)
                    8 -> interstitialController.backToBackController.onAdDisplayed(maxAd)
                    9 -> rewardedVideosController.backToBackController.onAdDisplayed(maxAd)
                    10 -> adsOnInactivityController.onAdDisplayedLogic(maxAd)
                    else -> interstitialController.onAdDisplayedLogic(maxAd)
                }
                interstitialController.onAdDisplayedProperties(maxAd)
            }
            4 -> {
                when (gamePlacement) {
                    1 -> interstitialController.onAdDisplayedLogic(maxAd)
                    3 -> rewardedVideosController.onAdDisplayedLogic(maxAd)
                    7 -> screenTransitionController.onAdDisplayedLogic(maxAd)
                    10 -> adsOnInactivityController.onAdDisplayedLogic(maxAd)
                    else -> maxAppOpen.onAdDisplayedLogic(maxAd.placement)
                }
                maxAppOpen.onAdDisplayedProperties(maxAd.placement)
            }
        }

        // Sound start and memory tracking apply only to units owned by the interstitial and
        // rewarded controllers. onAdHidden sends the matching end and close events.
        if (adType == 1 || adType == 3) {
            val sound = MediationUtil.getTrackAdType(adUnit.mediationAdType)
            AdmonMediation.instance.featureController.soundTracking.sendTracking(sound, "start")
            AdmonMediation.instance.featureController.memoryTracking.sendTracking(
                adUnit,
                "view",
                getAdUnitCounts()
            )
        }

        // Arms the close fallback used in onAppResume and calls onBackToBackNotDisplayed on that
        // controller's back-to-back ads. Only placements 1 and 3 are remembered, and a later
        // display overwrites displayedMaxAdInfo.
        if (gamePlacement == 1) {
            interstitialShownReported = true
            interstitialCloseReported = false
            displayedMaxAdInfo = maxAd
            interstitialController.backToBackController.backToBackAds.onBackToBackNotDisplayed()
        }

        if (gamePlacement == 3) {
            rewardedShownReported = true
            rewardedCloseReported = false
            displayedMaxAdInfo = maxAd
            rewardedVideosController.backToBackController.backToBackAds.onBackToBackNotDisplayed()
        }

        when (gamePlacement) {
            7 -> {
                AdmonMediation.instance.featureController.screenTransitionAds.onAdDisplayed()
            }
        }
    }

    /**
     * Click tracking sends the current screen, plus the banner position when double banners are
     * on, then uses the same type-then-placement routing. Clicks in banner placement 2 skip the
     * feature controller's click handling.
     */
    fun onAdClicked(maxAd: MaxAdInfo) {
        val adUnit: AdUnit? = if (maxAd.isFlutterBanner) bannerController.getFlutterBannerAdUnit(maxAd.adUnitId) else getAdUnitForAdUnitId(maxAd.adUnitId)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxController: adUnit not present  in onAdDisplayFailed. AdUnitId - ${maxAd.adUnitId}")
            return
        }

        Logger.d("Mediation: Max:", "MaxController: Ad clicked - ${adUnit.name}")

        val impressions = adUnit.adUnitId + "@" + maxAd.placement + "@" + (maxAd.waterfallName ?: "") + "@" + adUnit.requestCount + "@" + adUnit.gameViewRequestCount
        var sessionAdImpression = AdmonMediation.instance.applicationData.screen
        if (adUnit.gamePlacement == 2 && maxFeatureController.doubleBanners.getIsFeatureEnabled()) {
            // If a unit in a banner placement is not an AdUnitBanner, the cast fails; the error is
            // logged and the screen alone is sent.
            try {
                val bannerAdUnit = adUnit as AdUnitBanner
                sessionAdImpression = sessionAdImpression + "@" + bannerAdUnit.position
            } catch (e:Exception) {
                Logger.e("Mediation: Max:", "exception while getting banner position on adClicked")
            }
        }
        AdmonMediation.instance.mediation.trackAd(MediationUtil.getNameForGamePlacement(adUnit.gamePlacement), "click", sessionAdImpression, "", maxAd.networkName, impressions)

        val gamePlacement = adUnit.gamePlacement

        when (getMediationAdTypeForAdUnitId(maxAd.adUnitId)) {
            2 -> bannerController.onAdClicked(maxAd)
            3 -> {
                when (gamePlacement) {
                    10 -> adsOnInactivityController.onAdClickedLogic(maxAd)
                    4 -> maxAppOpen.onAdClickedLogic(maxAd.placement)
                    1 -> interstitialController.onAdClickedLogic(maxAd)
                    5 -> midPuzzleController.onAdClickedLogic(maxAd)
                    else -> rewardedVideosController.onAdClickedLogic(maxAd)
                }
                rewardedVideosController.onAdClickedProperties(maxAd)
            }
            1 -> {
                when (gamePlacement) {
                    10 -> adsOnInactivityController.onAdClickedLogic(maxAd)
                    4 -> maxAppOpen.onAdClickedLogic(maxAd.placement)
                    5 -> midPuzzleController.onAdClickedLogic(maxAd)
                    3 -> rewardedVideosController.onAdClickedLogic(maxAd)
                    7 -> screenTransitionController.onAdClickedLogic(maxAd)
                    else -> interstitialController.onAdClickedLogic(maxAd)
                }
                interstitialController.onAdClickedProperties(maxAd)
            }
            4 -> {
                when (gamePlacement) {
                    10 -> adsOnInactivityController.onAdClickedLogic(maxAd)
                    1 -> interstitialController.onAdClickedLogic(maxAd)
                    3 -> rewardedVideosController.onAdClickedLogic(maxAd)
                    7 -> screenTransitionController.onAdClickedLogic(maxAd)
                    else -> maxAppOpen.onAdClickedLogic(maxAd.placement)
                }
                maxAppOpen.onAdClickedProperties(maxAd.placement)
            }
        }

        if(adUnit.gamePlacement != 2)
            AdmonMediation.instance.featureController.onAdClicked(adUnit, 1)
    }

    /**
     * Only rewarded-type units grant rewards here, and not when shown in placements 1, 4, 7 or 10.
     * The properties call runs for every rewarded-type unit, and the feature controller's hook
     * runs for every unit found.
     */
    fun onUserRewarded(maxAd: MaxAdInfo) {
        val adUnit = getAdUnitForAdUnitId(maxAd.adUnitId)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxController: adUnit not present  in onUserRewarded. AdUnitId - ${maxAd.adUnitId}")
            return
        }

        Logger.d("Mediation: Max:", "MaxController: User rewarded - ${adUnit.name}")

        val adType = getMediationAdTypeForAdUnitId(maxAd.adUnitId)
        val gamePlacement = adUnit.gamePlacement
        if (adType == 3) {
            if (gamePlacement != 1 && gamePlacement != 4 && gamePlacement != 7 && gamePlacement != 10) {
                rewardedVideosController.onUserRewardedLogic(maxAd)
            }
            rewardedVideosController.onUserRewardedProperties(maxAd)
        }

        AdmonMediation.instance.featureController.onUserRewarded()
    }

    /**
     * The creativeId argument is only logged. Tracking takes the creative id from maxAd and sends
     * the revenue as a plain string.
     */
    fun onCreativeIdGenerated(creativeId: String, maxAd: MaxAdInfo) {
        val adUnit = getAdUnitForAdUnitId(maxAd.adUnitId)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxController: adUnit not present  in onCreativeIdGenerated. AdUnitId - ${maxAd.adUnitId}")
            return
        }

        Logger.d("Mediation: Max:", "MaxController: onCreativeIdGenerated $creativeId")

        AdmonMediation.instance.mediation.trackCreativeWithAdUnit(
            adUnit,
            maxAd.adReviewCreativeId ?: "",
            maxAd.networkName,
            maxAd.networkPlacement,
            "",
            "" + maxAd.revenue
        )
    }

    /**
     * Handles impression-level revenue. It resolves the revenue (automation override, custom
     * adapter correction) and builds the ILRD record from network, screen, trigger source and
     * placement suffix. It then sends CPM snapshot tracking for each enabled feature and informs
     * feature controllers and listeners. For banners, it also schedules a no_ad check 30 seconds
     * later.
     */
    fun onAdRevenuePaid(maxAd: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxController: ILRD: Ad Revenue Paid - ${maxAd.placement}")

        val adUnit: AdUnit? = if (maxAd.isFlutterBanner) bannerController.getFlutterBannerAdUnit(maxAd.adUnitId) else getAdUnitForAdUnitId(maxAd.adUnitId)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "AdUnit is null in onAdRevenuePaid")
            return
        }

        // Despite its name, this holds revenue per impression; the automation override arrives as
        // CPM and is divided by 1000. It is read before the custom adapter correction below, so
        // feature controllers and listeners get this value while trackILRD gets the corrected
        // maxAd.revenue.
        var cpm: Double = maxAd.revenue
        if (AdmonMediation.instance.isAutomationRunning) {
            if (AutomationData.instance.getAdUnitCpm(adUnit).length > 0) {
                cpm = AutomationData.instance.getAdUnitCpm(adUnit).toDouble() / 1000
            }
            AutomationData.instance.onAdLoadedForHistoricalCpm(adUnit, cpm * 1000)
        }

        // The owning controller's type, from the id lookup, drives the custom adapter and snapshot
        // tracking. adTypeSound comes from the unit's own mediationAdType instead.
        val mediationAdType = getMediationAdTypeForAdUnitId(maxAd.adUnitId)
        val adTypeSound = MediationUtil.getTrackAdType(adUnit.mediationAdType)

        var originalNetworkName = ""
        // For custom adapter impressions, maxAd.revenue is replaced by the adapter's actual CPM
        // divided by 1000, and the network the adapter reports is appended. The adapter's stored
        // network is reset after it is read.
        if (maxAd.networkName.lowercase(Locale.ROOT).contains("psmaxcustomadapter")) {
            maxAd.revenue = getActualRevenueForCustomAdapter(mediationAdType, maxAd.networkName.lowercase(Locale.ROOT), maxAd.revenue)
            originalNetworkName = ExternalCustomAdapterController.instance.getNetworkShown(mediationAdType)
            ExternalCustomAdapterController.instance.resetNetworkShown(mediationAdType)
        }
        // Every impression is reported as shown with its network, whether or not it came from the
        // custom adapter.
        ExternalCustomAdapterController.instance.handleAdShownEvent(adUnit.name, maxAd.networkName)

        // Example: network NetA with original network NetB gives NetA@NetB.
        val adNetwork =
            if (originalNetworkName.isEmpty()) maxAd.networkName
            else maxAd.networkName + "@" + originalNetworkName

        // An encrypted CPM, when present, is sent in place of the plain revenue.
        val g2Encryption = maxAd.encryptedCpm ?: ""
        var debugData = "${AdmonMediation.instance.applicationData.screen}"
        if (adUnit.mediationAdType != 2
            && !AdmonMediation.instance.applicationData.w2eTriggerSource.isBlank()) {
            debugData += "#${AdmonMediation.instance.applicationData.w2eTriggerSource}"
        }
        // Example: network NetA on screen home with no trigger source, for an interstitial unit in
        // placement 4, gives NetA.home.app_open.
        val sessionAdImpression = adNetwork + "." + debugData + getChainingParameter(adUnit)

        AdmonMediation.instance.mediation.trackILRD(
            maxAd.networkPlacement,
            maxAd.placement,
            maxAd.adUnitId,
            sessionAdImpression,
            maxAd.adReviewCreativeId ?: "", // ad review creative id
            if (g2Encryption.isEmpty()) maxAd.revenue.toString() else g2Encryption,
        )

        // Banner impressions skip the general CPM snapshot. The interstitial and rewarded
        // snapshots each need their caching feature and the matching placement.
        if (mediationAdType == 1 || mediationAdType == 3 || mediationAdType == 4) sendViewCpmTracking(adUnit, maxAd)

        if (maxFeatureController.itCachingV3.isFeatureEnabled() && adUnit.gamePlacement == 1) sendItViewCpmTracking(adUnit, maxAd)

        if (maxFeatureController.maxRewardedVideoFeatureController.rvCachingV3.isFeatureEnabled && adUnit.gamePlacement == 3) sendRvViewCpmTracking(adUnit, maxAd)

        // Feature controllers get the revenue read above together with the unit's showMultiplier,
        // which stays set until a hide or display failure resets it.
        AdmonMediation.instance.featureController.onImpressionReceived(adUnit, cpm, 1, adUnit.showMultiplier)
        maxFeatureController.onImpressionReceived(mediationAdType, cpm)

        // Schedules a check 30000 ms later. no_ad is tracked only if getAdTimeSinceLoad reports at
        // least 30 at that time.
        if(adUnit.mediationAdType == 2){
            ExecutorUtil.scheduleTask({
                if(bannerController.getAdTimeSinceLoad(adUnit) >= 30){
                    AdmonMediation.instance.mediation.trackAdWithAdUnit(adUnit, "no_ad", adUnit.adTimeSinceLoad.toString(), "", "")
                }
            }, 30000, {
                Logger.e("Mediation: Max:", "Could not schedule no ad tracking", it)
            })
        }

        if (mediationAdType == 2)
            bannerController.onAdRevenuePaid(maxAd)

        // Records this impression's ad type name and time as the last ad view.
        AdmonMediation.instance.applicationData.setLastAdViewName(adTypeSound)
        AdmonMediation.instance.applicationData.setLastAdViewTime()

        // Listeners get the SDK placement when it is valid, else the unit name, and the revenue
        // formatted to 12 decimals.
        val adName = if (MediationUtil.isValidString(maxAd.placement)) maxAd.placement else adUnit.name
        AdmonMediation.instance.mediationListeners?.onAdRevenuePaid(
            adName,
            maxAd.adUnitId,
            maxAd.networkName,
            maxAd.networkPlacement,
            MediationUtil.formatStringDouble(cpm, "%.12f"),
            maxAd.formatLabel ?: "",
            adUnit.mediationSource,
            MediationUtil.getNameForGamePlacement(adUnit.gamePlacement)
        )
    }

    /**
     * Lets outside code mark interstitial or rewarded units by name. Other types and unknown names
     * are ignored.
     */
    fun setInterpretedAdTypeForAdUnit(placementName: String, interpretedAdType: Int) {
        val adUnit = getAdUnitForName(placementName) ?: return

        when(adUnit.mediationAdType) {
            1 -> interstitialController.setInterpretedAdType(placementName, interpretedAdType)
            3 -> rewardedVideosController.setInterpretedAdType(placementName, interpretedAdType)
        }
    }

    fun resetInterpretedAdTypeForAdUnit(placementName: String) {
        val adUnit = getAdUnitForName(placementName) ?: return

        when(adUnit.mediationAdType) {
            1 -> interstitialController.resetInterpretedAdType()
            3 -> rewardedVideosController.resetInterpretedAdType()
        }
    }

    /**
     * Shows the first available unit in the ranked app open list. Type 4 units use the app open
     * controller, and type 1 units use the interstitial controller, marked with type 4. A miss is
     * tracked as not_available with the screen and online status, and reported to the decision
     * maker.
     */
    private fun showAppOpen(): Boolean {
        if (!initSdkComplete) return false

        Logger.d("Mediation: Max:", "MaxController: showAppOpen")

        var isAppOpenAdShown = false
        val activePlacementNameList = getAppOpenPlacementNames()

        // Try to show the first available placement
        for (placement in activePlacementNameList) {
            val adUnit = getAdUnitForName(placement) ?: continue

            when (adUnit.mediationAdType) {
                4 -> {
                    if (maxAppOpen.isAvailable(placement)) {
                        isAppOpenAdShown = maxAppOpen.show(placement)
                        break
                    } else {
                        Logger.d("Mediation: Max:", "showAppOpen placement not eligible")
                    }
                }
                1 -> {
                    if (interstitialController.isAvailable(placement)) {
                        interstitialController.setInterpretedAdType(placement, 4)
                        isAppOpenAdShown = interstitialController.show(placement)
                        if (!isAppOpenAdShown) interstitialController.resetInterpretedAdType()
                        break
                    }
                }
                else -> Logger.e("Mediation: Max:", "showAppOpen placement not eligible")
            }
        }

        if (!isAppOpenAdShown) {
            val data = AdmonMediation.instance
            AdmonMediation.instance.mediation.trackAd("app_open", "not_available", data.applicationData.screen, "" + DeviceUtil.isOnline(), "", "")
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdDisplayFailed("APP_OPEN", "App Open not available")
        }

        return isAppOpenAdShown
    }

    /**
     * Returns 0 or 1, since only the unit named APP_OPEN is checked.
     */
    fun numberOfAppOpenAdUnitsLoaded(): Int {
        val adUnit = getAdUnitForName("APP_OPEN") ?: return 0
        return if (adUnit.loaded) 1 else 0
    }

    fun updateTimeSinceLastSTA(time: Long) {
        AdmonMediation.instance.applicationData.setTimeSinceLastSTA(time)
    }

    fun updateTimeSinceLastMP(time: Long) {
        AdmonMediation.instance.applicationData.setTimeSinceLastMP(time)
    }

    fun updateTimeSinceLastAO(time: Long) {
        AdmonMediation.instance.applicationData.setTimeSinceLastAO(time)
    }

    fun updateTimeSinceLastRV(time: Long) {
        AdmonMediation.instance.applicationData.setTimeSinceLastRV(time)
    }

    fun updateTimeSinceLastIT(time: Long) {
        AdmonMediation.instance.applicationData.setTimeSinceLastIT(time)
    }

    /**
     * APP_OPEN always leads the list. Interstitial app-open names and RV_BACKFILL join when
     * comparison or IT/VI surfacing is on, but only comparison sorts, by revenue with INTERSTITIAL
     * and RV_BACKFILL weighted by the multiplier. Example: APP_OPEN at 0.004 against INTERSTITIAL
     * at 0.005 with multiplier 0.7 (0.0035) keeps APP_OPEN first.
     */
    private fun getAppOpenPlacementNames(): MutableList<String> {
        val allPlacementNameList = listOf("APP_OPEN").toMutableList()

        if (maxFeatureController.surfacingAppOpen.getAppOpenITCompareSwitch() || maxFeatureController.surfacingAppOpen.canShowITOrVIAsAppOpen()) {
            allPlacementNameList.addAll(interstitialController.getAppOpenPlacementNames().filterNotNull())
            allPlacementNameList.add("RV_BACKFILL")
        }

        if (maxFeatureController.surfacingAppOpen.getAppOpenITCompareSwitch()) {

            fun getWeightedRevenue(name: String): Double {
                return (getAdUnitForName(name)?.revenue ?: 0.0) *
                    when(name ) {
                        "INTERSTITIAL" -> maxFeatureController.surfacingAppOpen.getAppOpenITMultiplier()
                        "RV_BACKFILL" -> maxFeatureController.surfacingAppOpen.getAppOpenITMultiplier()
                        else -> 1.0
                    }
            }

            allPlacementNameList.sortWith {
                    nameOne, nameTwo ->
                getWeightedRevenue(nameTwo).compareTo(getWeightedRevenue(nameOne))
            }
        }

        allPlacementNameList.forEach{
            val adUnit = getAdUnitForName(it) ?: return@forEach
            Logger.d("Mediation: Max:", "MaxController: getAppOpenPlacementNames -> ${adUnit.name} : ${adUnit.revenue}")
        }

        return allPlacementNameList
    }

    /**
     * Public entry point for interstitial CPM snapshot tracking. Unknown ids are ignored.
     */
    fun fireItViewCpmTracking(maxAd: MaxAdInfo) {
        val adUnit: AdUnit = getAdUnitForAdUnitId(maxAd.adUnitId) ?: return
        sendItViewCpmTracking(adUnit, maxAd)
    }

    /**
     * Builds three parallel strings (names, networks and CPMs) for every loaded unit:
     * interstitials, then rewarded, then RV_BACKFILL, then APP_OPEN. Entries are joined by # and
     * the first three groups are closed by @. Example: with only INTERSTITIAL loaded, the name
     * string is INTERSTITIAL@@@.
     */
    private fun sendViewCpmTracking(adUnit: AdUnit, maxAd: MaxAdInfo) {
        val loadedPlacementName = StringBuilder()
        val loadedNetworkSourceName = StringBuilder()
        val loadedNetworkCpmList = StringBuilder()

        for (placement in interstitialController.getInterstitialPlacementNames()) {
            // Shadows the parameter; the shown unit is used only in the final tracking call.
            val adUnit = getAdUnitForName(placement) ?: continue
            if (!adUnit.loaded) continue
            loadedPlacementName.append(placement)
            loadedPlacementName.append("#")
            loadedNetworkSourceName.append(adUnit.loadedNetwork)
            loadedNetworkSourceName.append("#")
            loadedNetworkCpmList.append(adUnit.revenue * 1000)
            loadedNetworkCpmList.append("#")
        }

        // Find index of "#" (last character if non-empty) and remove it, and after this do "@"
        if (loadedPlacementName.isNotEmpty() && loadedPlacementName[loadedPlacementName.length - 1] == '#') {
            loadedPlacementName.deleteCharAt(loadedPlacementName.length - 1)
            loadedNetworkSourceName.deleteCharAt(loadedNetworkSourceName.length - 1)
            loadedNetworkCpmList.deleteCharAt(loadedNetworkCpmList.length - 1)
        }
        loadedPlacementName.append("@")
        loadedNetworkSourceName.append("@")
        loadedNetworkCpmList.append("@")

        for (placement in rewardedVideosController.getVideoPlacementNames()) {
            val adUnit = getAdUnitForName(placement) ?: continue
            if (!adUnit.loaded) continue
            loadedPlacementName.append(placement)
            loadedPlacementName.append("#")
            loadedNetworkSourceName.append(adUnit.loadedNetwork)
            loadedNetworkSourceName.append("#")
            loadedNetworkCpmList.append(adUnit.revenue * 1000)
            loadedNetworkCpmList.append("#")
        }


        // Find index of "#" (last character if non-empty) and remove it, and after this do "@"
        if (loadedPlacementName.isNotEmpty() && loadedPlacementName[loadedPlacementName.length - 1] == '#') {
            loadedPlacementName.deleteCharAt(loadedPlacementName.length - 1)
            loadedNetworkSourceName.deleteCharAt(loadedNetworkSourceName.length - 1)
            loadedNetworkCpmList.deleteCharAt(loadedNetworkCpmList.length - 1)
        }
        loadedPlacementName.append("@")
        loadedNetworkSourceName.append("@")
        loadedNetworkCpmList.append("@")

        val rvBackfillAdUnit = getAdUnitForName("RV_BACKFILL")
        if (rvBackfillAdUnit != null && rvBackfillAdUnit.loaded) {
            loadedPlacementName.append("RV_BACKFILL")
            loadedPlacementName.append("#")
            loadedNetworkSourceName.append(rvBackfillAdUnit.loadedNetwork)
            loadedNetworkSourceName.append("#")
            loadedNetworkCpmList.append(rvBackfillAdUnit.revenue * 1000)
            loadedNetworkCpmList.append("#")
        }


        // Find index of "#" (last character if non-empty) and remove it, and after this do "@"
        if (loadedPlacementName.isNotEmpty() && loadedPlacementName[loadedPlacementName.length - 1] == '#') {
            loadedPlacementName.deleteCharAt(loadedPlacementName.length - 1)
            loadedNetworkSourceName.deleteCharAt(loadedNetworkSourceName.length - 1)
            loadedNetworkCpmList.deleteCharAt(loadedNetworkCpmList.length - 1)
        }
        loadedPlacementName.append("@")
        loadedNetworkSourceName.append("@")
        loadedNetworkCpmList.append("@")

        val appOpen = getAdUnitForName("APP_OPEN")
        if (appOpen != null && appOpen.loaded) {
            loadedPlacementName.append("APP_OPEN")
            loadedPlacementName.append("#")
            loadedNetworkSourceName.append(appOpen.loadedNetwork)
            loadedNetworkSourceName.append("#")
            loadedNetworkCpmList.append(appOpen.revenue * 1000)
            loadedNetworkCpmList.append("#")
        }

        // The fourth field is the unit's retry count, where other events send the request count.
        val networkAndPlacementFromAdLoad = adUnit.adUnitId + "@" + maxAd.placement + "@" + (maxAd.waterfallName ?: "") + "@" + adUnit.retryCount + "@" + adUnit.gameViewRequestCount
        AdmonMediation.instance.mediation.trackAd(MediationUtil.getNameForGamePlacement(adUnit.gamePlacement), "view_cpm", loadedPlacementName.toString(), loadedNetworkSourceName.toString(), loadedNetworkCpmList.toString(), networkAndPlacementFromAdLoad)
    }

    /**
     * Counts loaded interstitials, plus one when the shown unit is an interstitial no longer
     * marked loaded, so the ad being shown is included. Example: two loaded units plus that shown
     * unit give 3.
     */
    private fun sendItViewCpmTracking(adUnit: AdUnit, maxAd: MaxAdInfo) {
        val loadedItAdUnits = interstitialController.getLoadedAdUnitCount() + (if (adUnit.loaded || adUnit.mediationAdType != 1) 0 else 1)
        var impressions = loadedItAdUnits.toString() + "@" + interstitialController.getInterstitialPlacementNames().size + "@"

        var allAvailableLoadedPlacements = ""

        // Ceiling and floor fall back to 1000.0 and 0.0 when unset. Each is followed by whether it
        // differs from its default.
        val impressionData = maxAd.revenue.toString() + "@" + (if (adUnit.cpmCeil.isNullOrEmpty()) "1000.0" else adUnit.cpmCeil) + "@" + (adUnit.cpmCeil != "" && adUnit.cpmCeil != "1000.0") + "@" + (if (adUnit.cpmFloor.isNullOrEmpty()) "0.0" else adUnit.cpmFloor) + "@" + (adUnit.cpmFloor != "" && adUnit.cpmFloor != "0.0") + "@" + adUnit.userAvgCpmAtRequest + "@" + adUnit.floorType + "@" + adUnit.cpmFloorMultiplier + "@" + adUnit.ceilType + "@" + adUnit.cpmCeilMultiplier
        var networkAndPlacementFromAdLoad = adUnit.adUnitId + "@" + adUnit.name
        // Screen transition shows get an extra tag.
        if (adUnit.gamePlacement == 7) {
            networkAndPlacementFromAdLoad += "@" + "screen_transition"
        }

        val ivAdUnit = getAdUnitForName("RV_BACKFILL")

        val impCpmData = MediationUtil.formatStringDouble((ivAdUnit?.let{it.revenue * 1000} ?: 0.0), "%.6f")

        // With itCachingV3, the inclusion flags are appended, and the CPM data of all
        // interstitials, RV_BACKFILL (VI-, six decimals) and rewarded units is sent.
        if (maxFeatureController.itCachingV3.isFeatureEnabled()) {
            impressions = impressions + maxFeatureControllerInstance.itCachingV3.isRewardedVideoBackfillInclusionEnabled + "@" + maxFeatureControllerInstance.itCachingV3.isRewardedVideoInclusionEnabled
            allAvailableLoadedPlacements = interstitialController.getCPMDataForAllAdUnits() + "@VI-" + impCpmData + "@" + rewardedVideosController.getCPMDataForAllAdUnits()
        }

        AdmonMediation.instance.mediation.trackAd("multiple_interstitials", "view_cpm", impressions, allAvailableLoadedPlacements, impressionData, networkAndPlacementFromAdLoad)
    }

    /**
     * Rewarded counterpart of the interstitial snapshot. It sends the loaded count (plus the shown
     * rewarded unit if it is no longer loaded), the initialised count, RV_BACKFILL availability
     * and the applicable unit limit, then CPM data with rewarded units first.
     */
    private fun sendRvViewCpmTracking(adUnit: AdUnit, maxAd: MaxAdInfo) {
        val loadedRvAdUnits = rewardedVideosController.getLoadedAdUnitCount() + (if (adUnit.loaded || adUnit.mediationAdType != 3) 0 else 1)
        val rvBackfillAdUnit = getAdUnitForName("RV_BACKFILL")
        val ivAvailable = if (rvBackfillAdUnit != null) AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.isAdAvailable(rvBackfillAdUnit) else false
        val ivRevenue = MediationUtil.formatStringDouble(getAdUnitForName("RV_BACKFILL")?.let{it.revenue * 1000} ?: 0.0, "%.6f")
        val impressions = loadedRvAdUnits.toString() + "@" + rewardedVideosController.getNumberOfAdUnitsInitialised() + "@" + ivAvailable + "@" + rewardedVideosController.getMaxApplicableAdUnits()
        val loadedAds = rewardedVideosController.getCPMDataForAllAdUnits() + "@" + "VI-" + ivRevenue + "@" + interstitialController.getCPMDataForAllAdUnits()
        val impCpmData = maxAd.revenue.toString() + "@" + (if (adUnit.cpmCeil.isNullOrEmpty()) "1000.0" else adUnit.cpmCeil) + "@" + (adUnit.cpmCeil != "" && adUnit.cpmCeil != "1000.0") + "@" + (if (adUnit.cpmFloor.isNullOrEmpty()) "0.0" else adUnit.cpmFloor) + "@" + (adUnit.cpmFloor != "" && adUnit.cpmFloor != "0.0") + "@" + adUnit.userAvgCpmAtRequest + "@" + adUnit.floorType + "@" + adUnit.cpmFloorMultiplier + "@" + adUnit.ceilType + "@" + adUnit.cpmCeilMultiplier
        val impressionNNA = adUnit.adUnitId + "@" + adUnit.name
        AdmonMediation.instance.mediation.trackAd("multiple_w2e", "view_cpm", impressions, loadedAds, impCpmData, impressionNNA)
    }

    /**
     * An adapter CPM of -1.0 means unknown and keeps the SDK revenue. Example: an adapter CPM of
     * 2.5 gives revenue 0.0025.
     */
    fun getActualRevenueForCustomAdapter(adType: Int, networkName: String, revenue: Double): Double {
        if (networkName.lowercase(Locale.ROOT).contains("psmaxcustomadapter")) {
            val actualCpm =
                ExternalCustomAdapterController.instance.getAdShownNetworkCpm(adType)
            if (actualCpm != -1.0) return actualCpm / 1000
        }
        return revenue
    }

    /**
     * Delegates to the screen transition handler once the SDK is ready.
     */
    suspend fun showScreenTransitionAdsPlacement(): Boolean {
        if (!initSdkComplete) return false

        Logger.d("Mediation: Max:", "MaxController: showScreenTransitionAdsPlacement")
        return maxFeatureController.mediationStaHandler.showAnyAdAvailable()
    }

    fun isScreenTransitionAdsPlacementAvailable(): Boolean {
        if (!initSdkComplete) return false

        Logger.d("Mediation: Max:", "MaxController: isScreenTransitionAdsPlacementAvailable")
        return maxFeatureController.mediationStaHandler.isAnyAdAvailable()
    }
    /**
     * Shows the best-ranked inactivity unit that is available, marked with type 10, through the
     * controller for its type. It does not check initSdkComplete, and only the first available
     * unit is tried.
     */
    fun showAdsOnInactivity(): Boolean {
        var isAdShown = false
        Logger.d("Mediation: Max:", "showAdsOnInactivity")
        val placementList = getAdsOnInactivityPlacementNames()
        for (placement in placementList) {
            val adUnit = getAdUnitForName(placement) ?: continue
            when (adUnit.mediationAdType) {
                4 -> {
                    if (maxAppOpen.isAvailable(placement)) {
                        maxAppOpen.setInterpretedAdType(placement, 10)
                        isAdShown = maxAppOpen.show(placement)
                        if (!isAdShown) maxAppOpen.resetInterpretedAdType()
                        break
                    }
                }
                1 -> {
                    if (interstitialController.isAvailable(placement)) {
                        interstitialController.setInterpretedAdType(placement, 10)
                        isAdShown = interstitialController.show(placement)
                        if (!isAdShown) interstitialController.resetInterpretedAdType()
                        break
                    }
                }
                3 -> {
                    if (rewardedVideosController.isAvailable(placement)) {
                        rewardedVideosController.setInterpretedAdType(placement, 10)
                        isAdShown = rewardedVideosController.show(placement)
                        if (!isAdShown) rewardedVideosController.resetInterpretedAdType()
                        break
                    }
                }
                else -> Logger.e("Mediation: Max:", "showAdsOnInactivity: placement not eligible")
            }
        }
        return isAdShown
    }

    /**
     * True when any eligible loaded unit survives the network exclusion. As a side effect, it
     * updates the feature's record of excluded networks.
     */
    fun isAdsOnInactivityAvailable(): Boolean {
        val placementList = getAdsOnInactivityPlacementNames()
        return placementList.isNotEmpty()
    }

    /**
     * Keeps the feature's eligible units that are loaded and whose network, lowercased and
     * sanitized, is not excluded. It records the excluded loaded networks joined by @ and sorts
     * the result by weighted CPM, highest first.
     */
    private fun getAdsOnInactivityPlacementNames(): MutableList<String> {
        val placementList = AdmonMediation.instance.featureController.adsOnInactivity.eligibleAdUnits.toMutableList()
        val excludeNetworkList = AdmonMediation.instance.featureController.adsOnInactivity.excludeNetworks
        var builder = ""

        // Collect the loaded networks that are excluded, for tracking
        for (placement in placementList) {
            val adUnit = getAdUnitForName(placement) ?: continue
            if (adUnit.loaded && excludeNetworkList.contains(MediationUtil.sanitizeData(adUnit.loadedNetwork.lowercase(Locale.ROOT)))) {
                if (builder.isNotEmpty()) builder += "@"
                builder += adUnit.loadedNetwork
            }
        }
        AdmonMediation.instance.featureController.adsOnInactivity.setExcludedNetworks(builder)

        // Keep only loaded placements whose network is not excluded
        placementList.removeAll { placement ->
            val adUnit = getAdUnitForName(placement)
            adUnit == null || !adUnit.loaded || excludeNetworkList.contains(MediationUtil.sanitizeData(adUnit.loadedNetwork.lowercase(Locale.ROOT)))
        }

        val aoMultiplier = AdmonMediation.instance.featureController.adsOnInactivity.aoMultiplier
        val viMultiplier = AdmonMediation.instance.featureController.adsOnInactivity.viMultiplier
        val rvMultiplier = AdmonMediation.instance.featureController.adsOnInactivity.rvMultiplier

        // Uses the unit's cpm field, unlike the revenue-based rankings elsewhere. Example:
        // RV_BACKFILL at CPM 4 with multiplier 0.5 gives 2.0, below APP_OPEN at CPM 3 with
        // multiplier 1.0, so APP_OPEN comes first.
        fun getAdjustedCpm(placement: String): Double {
            val adUnit = getAdUnitForName(placement) ?: return 0.0
            return when {
                adUnit.name == "RV_BACKFILL" -> adUnit.cpm * viMultiplier
                adUnit.mediationAdType == 4 -> adUnit.cpm * aoMultiplier
                adUnit.mediationAdType == 3 -> adUnit.cpm * rvMultiplier
                else -> adUnit.cpm
            }
        }

        placementList.sortWith { placementOne, placementTwo ->
            getAdjustedCpm(placementTwo).compareTo(getAdjustedCpm(placementOne))
        }

        Logger.d("Feature:", "AdsOnInactivity: Final Sorted Array Start ---------------------")
        for (placement in placementList) {
            val adUnit = getAdUnitForName(placement) ?: break
            val adjustedCpm = when {
                adUnit.name == "RV_BACKFILL" -> adUnit.cpm * viMultiplier
                adUnit.mediationAdType == 4 -> adUnit.cpm * aoMultiplier
                adUnit.mediationAdType == 3 -> adUnit.cpm * rvMultiplier
                else -> adUnit.cpm
            }
            Logger.d("Feature:", "AdsOnInactivity: adUnitName:${adUnit.name} rawCpm: ${adUnit.cpm} adjustedCpm: $adjustedCpm")
        }
        Logger.d("Feature:", "AdsOnInactivity: Final Sorted Array End --------------------")
        return placementList
    }

    /**
     * Walks the given names in order and, unlike the other show loops, moves to the next name when
     * a show fails. Only loaded interstitial and app open units are tried, marked with type 7.
     * After each attempt, the unit's showMultiplier is set from the handler; it is reset to 1.0 on
     * hide or display failure.
     */
    fun showAnyStaAvailable(adUnitNames: Array<String>): Boolean {
        var isAdShown = false
        for (placement in adUnitNames) {
            val adUnit = getAdUnitForName(placement) ?: continue
            if(!adUnit.loaded) continue
            when(adUnit.mediationAdType) {
                1 -> {
                    if (interstitialController.isAvailable(placement)) {
                        interstitialController.setInterpretedAdType(placement, 7)
                        isAdShown = interstitialController.show(placement)
                        if (!isAdShown) interstitialController.resetInterpretedAdType()
                        adUnit.showMultiplier = maxFeatureController.mediationStaHandler.getCpmComparisonMultiplier(adUnit)
                        if (isAdShown) {
                            break
                        }
                    }
                }
                4 -> {
                    if (maxAppOpen.isAvailable(placement)) {
                        maxAppOpen.setInterpretedAdType(placement, 7)
                        isAdShown = maxAppOpen.show(placement)
                        if (!isAdShown) maxAppOpen.resetInterpretedAdType()
                        adUnit.showMultiplier = maxFeatureController.mediationStaHandler.getCpmComparisonMultiplier(adUnit)
                        if (isAdShown) {
                            break
                        }
                    }
                }
            }
        }
        return isAdShown
    }

    /**
     * Shows a loaded interstitial or rewarded unit directly, without setting an interpreted type.
     * Other types return false.
     */
    fun showAnyBackToBackAdUnitAvailable(adUnitName: String): Boolean {
        var isShown = false
        val adUnit = getAdUnitForName(adUnitName) ?: return isShown
        if (!adUnit.loaded) return isShown
        when(adUnit.mediationAdType) {
            1 -> {
                isShown = interstitialController.show(adUnitName)
            }
            3 -> {
                isShown = rewardedVideosController.show(adUnitName)
            }
        }
        return isShown
    }

    /**
     * Flutter banner request: unlike onAdRequestStarted, nothing is tracked and only the feature
     * controller is told.
     */
    fun onFlutterAdRequestStarted(adUnitId: String) {
        val adUnit = bannerController.getFlutterBannerAdUnit(adUnitId)

        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxController: adUnit not present  in onAdRequestStarted. AdUnitId - $adUnitId")
            return
        }

        Logger.d("Mediation: Max:", "MaxController: Ad request started - ${adUnit.name}")

        AdmonMediation.instance.featureController.onAdRequest(adUnit.name)
    }

    /**
     * Tracks the same way as onAdLoadFailed but without latency tracking, and passes the failure
     * only to the banner controller's Flutter handler.
     */
    fun onFlutterAdLoadFailed(adUnitId: String, maxError: MaxErrorInfo) {
        val adUnit = bannerController.getFlutterBannerAdUnit(adUnitId)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxController: adUnit not present  in onAdLoadFailed. AdUnitId - $adUnitId")
            return
        }

        Logger.d("Mediation: Max:", "MaxController: Ad load failed - ${adUnit.name} Error - $maxError")

        val data = adUnit.adTimeSinceRequest.toString() + "@" + adUnit.adTimeSinceLoad

        val code = MediationUtil.trimError(maxError.errorMessage)

        val impressions = adUnit.adUnitId + "@" + "@" + (maxError.waterfallName ?: "") + "@" + adUnit.requestCount
        AdmonMediation.instance.mediation.trackAdWithAdUnit(adUnit, "load_fail", data, code, impressions)

        ExternalCustomAdapterController.instance.fireRequestTrackingForExternalFlowLogic(adUnit.mediationAdType,
            adUnit.adUnitId, false)

        bannerController.onFlutterAdLoadFailed(adUnitId, maxError.errorMessage)

        AdmonMediation.instance.featureController.onAdLoadFailed(adUnit)
    }

    /**
     * Stores the request first, so a call before init returns true; handleBannerShow replays it
     * later only if it was a show.
     */
    fun showOrHideFlutterBanner(shouldShowFlutterBanner: Boolean): Boolean {
        this.shouldShowFlutterBanner = shouldShowFlutterBanner

        if (!initSdkComplete) return true

        Logger.d("Mediation: Max:", "MaxController: showOrHideFlutterBanner")

        return bannerController.showOrHideFlutterBanners(shouldShowFlutterBanner)
    }

    /**
     * Expand and collapse events are forwarded only for banner units.
     */
    fun onAdExpanded(maxAd: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxController: Ad expanded - ${maxAd.placement}")

        if (getMediationAdTypeForAdUnitId(maxAd.adUnitId) == 2) bannerController.onAdExpanded(maxAd)
    }

    fun onAdCollapsed(maxAd: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxController: Ad collapsed - ${maxAd.placement}")

        if (getMediationAdTypeForAdUnitId(maxAd.adUnitId) == 2) bannerController.onAdCollapsed(maxAd)
    }

    /**
     * Searches banner, interstitial, rewarded, then app open by name lookup and returns the first
     * match. -1 means no match and selects no branch in the routing when blocks.
     */
    private fun getMediationAdTypeForAdUnitId(adUnitId: String): Int {
        if (MediationUtil.isValidString(bannerController.getNameForAdUnitId(adUnitId))) return 2
        if (MediationUtil.isValidString(interstitialController.getNameForAdUnitId(adUnitId))) return 1
        if (MediationUtil.isValidString(rewardedVideosController.getNameForAdUnitId(adUnitId))) return 3
        if (MediationUtil.isValidString(maxAppOpen.getNameForAdUnitId(adUnitId))) return 4

        Logger.e("Mediation: Max:", "MaxController: adUnitId not found to be any mediation ad type")
        return -1
    }

    /**
     * Handles a close. It tracks force-close data, clears the full-screen flag, resumes audio on
     * iOS, then routes by type and placement. For placements 1 and 3, the close flags ensure that
     * onAppResume's fallback and this callback together run the hidden logic only once. The
     * matching last-shown time is reset for placements 1, 3, 4, 5, 7, 8 and 9.
     */
    fun onAdHidden(maxAd: MaxAdInfo) {
        val adUnit: AdUnit? = if (maxAd.isFlutterBanner) bannerController.getFlutterBannerAdUnit(maxAd.adUnitId) else getAdUnitForAdUnitId(maxAd.adUnitId)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxController: adUnit not present  in onAdHidden. AdUnitId - ${maxAd.adUnitId}")
            return
        }
        Logger.d("Mediation: Max:", "MaxController: Ad hidden - ${adUnit.name}")
        Logger.d("Mediation: Max:", "ForceClose MaxController: Ad hidden - ${adUnit.name}")
        // Example: a force close 12 after view gives true@12, and forceCloseV2 appends its close
        // type as a third field.
        var debugData = (AdmonMediation.instance.featureController.forceClose.didForceCloseAd()
                || AdmonMediation.instance.featureController.forceCloseV2.didForceCloseAd).toString() + "@" + adUnit.adTimeSinceView
        if (AdmonMediation.instance.featureController.forceCloseV2.didForceCloseAd)
            debugData =
                debugData + "@" + AdmonMediation.instance.featureController.forceCloseV2.getAdCloseType()
        val data = debugData
        val impressions = adUnit.adUnitId + "@" + maxAd.placement + "@" + (maxAd.waterfallName ?: "") + "@" + adUnit.requestCount + "@" + adUnit.gameViewRequestCount + "@" + adUnit.name

        AdmonMediation.instance.mediation.trackAdWithAdUnit(adUnit, "close", data, maxAd.networkName, impressions)
        if(adUnit.mediationAdType != 2)
            isAnyFullScreenAdPlaying = false

        if (MediationUtil.isIOS()) {
            AdmonMediation.instance.audioMediation.onAppResume()
            if (adUnit.gamePlacement != 10)
                AdmonMediation.instance.featureController.adsOnInactivity.onAppResume()
        }
        val adType = getMediationAdTypeForAdUnitId(maxAd.adUnitId)

        if (adType == 1 || adType == 3) {
            val sound = MediationUtil.getTrackAdType(adUnit.mediationAdType)
            AdmonMediation.instance.featureController.soundTracking.sendTracking(sound, "end")
            AdmonMediation.instance.featureController.memoryTracking.sendTracking(
                adUnit,
                "close",
                getAdUnitCounts()
            )
        }

        AdmonMediation.instance.featureController.onAdHidden(adUnit)

        val gamePlacement = adUnit.gamePlacement

        when (adType) {
            3 -> {
                when (gamePlacement) {
                    1 -> {
                        if (!interstitialCloseReported) {
                            interstitialController.onAdHiddenLogic(maxAd)
                            interstitialCloseReported = true
                        }
                        updateTimeSinceLastIT(0L)
                    }
                    4 -> {
                        maxAppOpen.onAdHiddenLogic(maxAd.placement, maxAd.waterfallName ?: "")
                        updateTimeSinceLastAO(0L)
                    }
                    5 -> {
                        midPuzzleController.onAdHiddenLogic(maxAd)
                        updateTimeSinceLastMP(0L)
                    }
                    8 -> {
                        interstitialController.backToBackController.onAdHidden(maxAd)
                        updateTimeSinceLastIT(0L)
                    }
                    9 -> {
                        rewardedVideosController.backToBackController.onAdHidden(maxAd)
                        updateTimeSinceLastRV(0L)
                    }
                    10 -> adsOnInactivityController.onAdHiddenLogic(maxAd)
                    else -> {
                        if (!rewardedCloseReported) {
                            rewardedVideosController.onAdHiddenLogic(maxAd)
                            rewardedCloseReported = true
                        }
                        // The time resets only for the real rewarded placement. Other placements
                        // that fall into this branch leave it unchanged.
                        if (gamePlacement == 3) updateTimeSinceLastRV(0L)
                    }
                }
                rewardedVideosController.onAdHiddenProperties(maxAd)
            }
            1 -> {
                when (gamePlacement) {
                    3 -> {
                        if (!rewardedCloseReported) {
                            // An interstitial unit shown as rewarded gets its reward logic here,
                            // at close, because onUserRewarded grants rewards only for
                            // rewarded-type units.
                            rewardedVideosController.onUserRewardedLogic(maxAd)
                            rewardedVideosController.onAdHiddenLogic(maxAd)
                            rewardedCloseReported = true
                        }
                        updateTimeSinceLastRV(0L)
                    }
                    4 -> {
                        maxAppOpen.onAdHiddenLogic(maxAd.placement, maxAd.waterfallName ?: "")
                        updateTimeSinceLastAO(0L)
                    }
                    5 -> {
                        midPuzzleController.onAdHiddenLogic(maxAd)
                        updateTimeSinceLastMP(0L)
                    }
                    7 -> {
                        screenTransitionController.onAdHiddenLogic(maxAd)
                        updateTimeSinceLastSTA(0L)
                    }
                    8 -> {
                        interstitialController.backToBackController.onAdHidden(maxAd)
                        updateTimeSinceLastIT(0L)
                    }
                    9 -> {
                        rewardedVideosController.backToBackController.onAdHidden(maxAd)
                        updateTimeSinceLastRV(0L)
                    }
                    10 -> adsOnInactivityController.onAdHiddenLogic(maxAd)
                    else -> {
                        if (!interstitialCloseReported) {
                            interstitialController.onAdHiddenLogic(maxAd)
                            interstitialCloseReported = true
                        }
                        if (gamePlacement == 1) updateTimeSinceLastIT(0L)
                    }
                }
                interstitialController.onAdHiddenProperties(maxAd)
            }
            4 -> {
                when (gamePlacement) {
                    1 -> {
                        if (!interstitialCloseReported) {
                            interstitialController.onAdHiddenLogic(maxAd)
                            interstitialCloseReported = true
                        }
                        updateTimeSinceLastIT(0L)
                    }
                    3 -> {
                        if (!rewardedCloseReported) {
                            rewardedVideosController.onUserRewardedLogic(maxAd)
                            rewardedVideosController.onAdHiddenLogic(maxAd)
                            rewardedCloseReported = true
                        }
                        updateTimeSinceLastRV(0L)
                    }
                    7 -> {
                        screenTransitionController.onAdHiddenLogic(maxAd)
                        updateTimeSinceLastSTA(0L)
                    }
                    10 -> adsOnInactivityController.onAdHiddenLogic(maxAd)
                    else -> {
                        maxAppOpen.onAdHiddenLogic(maxAd.placement, maxAd.waterfallName ?: "")
                        if (gamePlacement == 4) updateTimeSinceLastAO(0L)
                    }
                }
                maxAppOpen.onAdHiddenProperties(maxAd.placement)
            }
        }

        // Cleared after routing. The close flags stay set until the next display.
        displayedMaxAdInfo = null

        val reloadResource = gamePlacement == 3 || gamePlacement == 1
        // Runs for every close on the default executor, but checkAndReload acts only for
        // placements 1 and 3. Those are also the only placements whose availability is then pushed
        // to listeners.
        ExecutorUtil.launchDefault { checkAndReload(gamePlacement) }
        if(reloadResource){
            val isIntersAvail = AdmonMediation.instance.mediation.isInterstitialAvailable(false)
            val isVideoAvail = AdmonMediation.instance.mediation.isRewardedVideoAvailable(false)
            AdmonMediation.instance.mediationListeners?.onAdAvailabilityChanged(isIntersAvail, isVideoAvail)
        }
        adUnit.showMultiplier = 1.0
    }

    /**
     * Maps a runtime name ending in ITn or RVn, or containing VI, to a placement name, or returns
     * an empty string. IT is checked first, so a name containing both IT and RV takes the IT path,
     * and an IT name without trailing digits returns empty without trying RV. Without itCachingV3
     * only index 0 maps, to INTERSTITIAL; with it, IT2 maps to interstitial_2 if the interstitial
     * controller has that name.
     */
    fun getPlacementNameForRuntimeName(runtimeAdUnitName: String): String {
        var placementName = ""
        if (runtimeAdUnitName.contains("IT")) {
            val index = Regex("IT(\\d+)$").find(runtimeAdUnitName)?.groupValues?.get(1) ?: return ""
            if (!maxFeatureController.itCachingV3.isFeatureEnabled()) {
                if (index.toIntOrNull() != 0) {
                    Logger.d("Mediation: Max:", "MaxController: getPlacementNameForRuntimeName: itCachingV3 disabled, only IT0 maps to INTERSTITIAL, ignoring $runtimeAdUnitName")
                    return ""
                }
                return "INTERSTITIAL"
            }
            placementName = "INTERSTITIAL".lowercase(Locale.ROOT) + "_" + index
            val interstitialAdTypeNames = getInterstitialAdTypeNames()
            Logger.d("Mediation: Max:", "MaxController: backtoback: placementnames = $interstitialAdTypeNames, resolved = $placementName")
            if (!interstitialAdTypeNames.contains(placementName)) {
                Logger.d("Mediation: Max:", "MaxController: getPlacementNameForRuntimeName: no placement $placementName for $runtimeAdUnitName, available: $interstitialAdTypeNames")
                return ""
            }
            return placementName
        }
        if (runtimeAdUnitName.contains("RV")) {
            val index = Regex("RV(\\d+)$").find(runtimeAdUnitName)?.groupValues?.get(1) ?: return ""
            // Lowercase names are used with rvCachingV3 and uppercase names without it. Example:
            // RV1 gives video_1 with the feature and VIDEO_1 without; either is returned only if
            // the rewarded controller lists it.
            placementName = "VIDEO".lowercase(Locale.ROOT) + "_" + index
            if (!maxFeatureController.maxRewardedVideoFeatureController.rvCachingV3.isFeatureEnabled) {
                placementName = placementName.uppercase(Locale.ROOT)
            }
            val videoPlacementNames = rewardedVideosController.getVideoPlacementNames()
            Logger.d("Mediation: Max:", "MaxController: backtoback: placementnames = $videoPlacementNames, resolved = $placementName")
            if (videoPlacementNames.contains(placementName)) {
                return placementName
            }
            Logger.d("Mediation: Max:", "MaxController: getPlacementNameForRuntimeName: no placement $placementName for $runtimeAdUnitName, available: $videoPlacementNames")
            return ""
        }
        // Reached only by names that contain neither IT nor RV.
        if (runtimeAdUnitName.contains("VI")) {
            placementName = "RV_BACKFILL"
        }
        return placementName
    }

    /**
     * Banners and unknown types count as unavailable.
     */
    fun isAdAvailable(adUnit: AdUnit): Boolean {
        when (adUnit.mediationAdType) {
            1 -> return interstitialController.isAvailable(adUnit.name)
            3 -> return rewardedVideosController.isAvailable(adUnit.name)
            4 -> return maxAppOpen.isAvailable(adUnit.name)
            else -> return false
        }
    }

    /**
     * Without selective init, every ad unit id passes.
     */
    fun checkAndVerifyAdUnit(adUnitId: String): Boolean {
        if (maxFeatureController.selectiveInit.isFeatureEnabled) return maxFeatureController.selectiveInit.checkAndVerifyAdUnit(adUnitId)
        return true
    }

    /**
     * Builds the suffix added to the ILRD record to name the placement a unit was shown in.
     * Interstitial units in placement 1 give an empty suffix, except RV_BACKFILL, which gives
     * .inter. Interstitial units other than RV_BACKFILL in the rewarded slot give .w2e.
     * Back-to-back suffixes add the shown count, as in .btobIT2.
     */
    private fun getChainingParameter(adUnit: AdUnit): String {
        val gamePlacement = adUnit.gamePlacement
        when (adUnit.mediationAdType) {
            1 -> {
                return when {
                    gamePlacement == 4 -> ".app_open"
                    gamePlacement == 3 && adUnit.name != "RV_BACKFILL" -> ".w2e"
                    gamePlacement == 1 && adUnit.name == "RV_BACKFILL" -> ".inter"
                    gamePlacement == 5 -> ".mid_interstitial"
                    gamePlacement == 7 -> ".screen_transition"
                    gamePlacement == 8 -> ".btobIT" + AdmonMediation.instance.applicationData.backToBackShownCount
                    gamePlacement == 9 -> ".btobRV" + AdmonMediation.instance.applicationData.backToBackShownCount
                    gamePlacement == 10 -> ".ad_on_inactivity"
                    else -> ""
                }
            }
            3 -> {
                when (gamePlacement) {
                    1 -> return ".inter"
                    5 -> return ".mid_interstitial"
                    8 -> return ".btobIT" + AdmonMediation.instance.applicationData.backToBackShownCount
                    9 -> return ".btobRV" + AdmonMediation.instance.applicationData.backToBackShownCount
                    10 -> return ".ad_on_inactivity"
                    else -> return ""
                }
            }
            4 -> {
                when (gamePlacement) {
                    7 -> return ".screen_transition"
                    10 -> return ".ad_on_inactivity"
                    else -> return ""
                }
            }
            else -> return ""
        }
    }

    /**
     * Returns the name for an interpreted type. Values 8, 9 and any other unlisted value give an
     * empty string and an error log.
     */
    private fun getMediationAdNameForInterpretedAdType(interpretedAdType: Int): String {
        when (interpretedAdType) {
            1 -> return "INTERSTITIAL"
            2 -> return "BANNER"
            3 -> return "REWARDED"
            4 -> return "APP_OPEN"
            5 -> return "MID_INTERSTITIAL"
            7 -> return "SCREEN_TRANSITION"
            10 -> return "AD_ON_INACTIVITY"
        }
        Logger.e("Mediation: Max:", "MaxController: mediation ad name not found for mediation ad type")
        return ""
    }

    /**
     * Puts the unit into the controller for its type, under its name. A unit whose class does not
     * match its type fails the cast and is only logged, and unknown types are ignored.
     */
    fun updateNameToAdUnitMap(adUnit: AdUnit) {
        try {
            when (adUnit.mediationAdType) {
                2 -> bannerController.updateNameToAdUnitMap(adUnit.name, adUnit as AdUnitBanner)
                1 -> interstitialController.updateNameToAdUnitMap(adUnit.name, adUnit as AdUnitIt)
                3 -> rewardedVideosController.updateNameToAdUnitMap(adUnit.name, adUnit as AdUnitRv)
                4 -> maxAppOpen.updateNameToAdUnitMap(adUnit.name, adUnit as AdUnitAo)
            }
        } catch (e: Exception) {
            Logger.e("Mediation: Max:", "Could not update AdUnit map from MaxController")
        }
    }
}
