/*
 * Owns the MAX mediation's per-ad-type feature controllers and the DT build, early cohort and
 * selective init features, all created with this object. It passes initialize and lifecycle events
 * on to them, routes impression CPMs by ad type, and answers FeatureControllerInterface
 * eligibility questions by delegating to the matching feature object. initialize runs its steps
 * one after another: DT build and early cohort first, then the banner, interstitial,
 * rewarded-video and app-open controllers, and selective init last.
 */
package `in`.mellavo.admon.mediation.max.feature

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.mediation.max.feature.appOpen.MaxAppOpenFeatureController
import `in`.mellavo.admon.mediation.max.feature.banner.MaxBannerFeatureController
import `in`.mellavo.admon.mediation.max.feature.dtBuild.DTBuild
import `in`.mellavo.admon.mediation.max.feature.earlyCohort.EarlyCohort
import `in`.mellavo.admon.mediation.max.feature.interstitial.MaxInterstitialFeatureController
import `in`.mellavo.admon.mediation.max.feature.screenTransitionAds.MediationStaHandler
import `in`.mellavo.admon.mediation.max.feature.selectiveInit.SelectiveInit
import `in`.mellavo.admon.mediation.max.feature.video.MaxRewardedVideoFeatureController
import `in`.mellavo.admon.model.FeatureControllerInterface
import `in`.mellavo.admon.util.Logger

/**
 * The single (MAX) mediation's features, per ad type, and the eligibility answers the mediation
 * config asks for when it picks the user's ad units.
 */
class MaxFeatureController : FeatureControllerInterface {
    /**
     * Private, so outside code reaches the banner, interstitial and app-open features only through
     * the getters and eligibility properties below.
     */
    private val bannerFeatureController = MaxBannerFeatureController()
    private val interstitialFeatureController = MaxInterstitialFeatureController()
    private val appOpenFeatureController = MaxAppOpenFeatureController()
    /**
     * Public, unlike the three controllers above, so callers reach the rewarded-video features
     * directly.
     */
    val maxRewardedVideoFeatureController = MaxRewardedVideoFeatureController()
    val selectiveInit = SelectiveInit()
    val mediationStaHandler = MediationStaHandler()
    val dtBuild = DTBuild()
    val earlyCohort = EarlyCohort()

    /**
     * Custom getters, so each read goes through the owning controller rather than a copy held
     * here.
     */
    val confirmedClick get() = bannerFeatureController.confirmedClick
    val multipleBanner get() = bannerFeatureController.multipleBanner
    val priceCeilingBanner get() = bannerFeatureController.priceCeilingBanner
    val doubleBanners get() = bannerFeatureController.doubleBanners
    val itCachingV3 get() = interstitialFeatureController.itCachingV3
    val surfacingAppOpen get() = appOpenFeatureController.surfacingAppOpen

    /**
     * The DT build and early cohort answers are read by the config right after, and selective
     * init reads the confirmed-click state that the banner features set.
     */
    override suspend fun initialize() {
        Logger.d("Mediation: Max: Feature:", "MaxFeatureController: initialize")
        val config = AdmonMediation.instance.admonConfig
        // Only these two and selective init are gated by config flags here; the four per-type
        // controllers are always initialized, though app-open returns at once when its own flag is
        // off.
        if (config.featureDTBuildEnabled()) dtBuild.initialize()
        if (config.featureEarlyCohortEnabled()) earlyCohort.initialize()
        bannerFeatureController.initialize()
        interstitialFeatureController.initialize()
        maxRewardedVideoFeatureController.initialize()
        appOpenFeatureController.initialize()
        if (config.featureSelectiveInitEnabled()) selectiveInit.initialize()
    }

    /**
     * Pause and resume reach only the banner and app-open controllers; the interstitial and
     * rewarded-video controllers get no lifecycle calls here.
     */
    override fun appPause() {
        bannerFeatureController.appPause()
        appOpenFeatureController.appPause()
    }

    override fun appResume() {
        bannerFeatureController.appResume()
        appOpenFeatureController.appResume()
    }

    fun onPuzzleClear() {
        appOpenFeatureController.onPuzzleClear()
    }

    /** adType 1 interstitial, 2 banner, 3 rewarded; cpm of the impression. */
    fun onImpressionReceived(adType: Int, cpm: Double) {
        when (adType) {
            1 -> interstitialFeatureController.onInterstitialImpressionReceived(cpm)
            2 -> bannerFeatureController.onBannerImpressionReceived(cpm)
            // Rewarded impressions drop the cpm, and any adType outside 1 to 3 is ignored.
            3 -> maxRewardedVideoFeatureController.onVideoImpressionReceived()
        }
    }

    /**
     * Each eligibility property is evaluated on every read, so it follows the current state of its
     * feature object.
     */
    override val doubleBannersEligibility get() = doubleBanners.getIsFeatureEnabled()
    override val ITCachingV3Eligibility get() = itCachingV3.isFeatureEnabled()
    override val ITCachingV3MaxAdUnitCount get() = itCachingV3.maxInterstitialAdUnits
    override val multipleBannerEligibility get() = multipleBanner.isFeatureEnabled
    override val multipleBannerMaxAdUnitCount get() = multipleBanner.maxBannerAdUnits
    override val priceCeilingBannerEligibility get() = priceCeilingBanner.isFeatureEnabled()

    /**
     * These delegate whether or not initialize ran the matching feature's initialize, since the
     * config flags gate only that step.
     */
    override fun getEarlyCohortInterstitialEligibility(cohortDay: Int) = earlyCohort.getInterstitialEligibility(cohortDay)
    override fun getEarlyCohortVideoEligibility(cohortDay: Int) = earlyCohort.getVideoEligibility(cohortDay)
    override fun getEarlyCohortBannerEligibility(cohortDay: Int) = earlyCohort.getBannerEligibility(cohortDay)
    override fun getDTBuildInterstitialEligibility(cohortDay: Int) = dtBuild.getInterstitialEligibility(cohortDay)
    override fun getDTBuildVideoEligibility(cohortDay: Int) = dtBuild.getVideoEligibility(cohortDay)
    override fun getDTBuildBannerEligibility(cohortDay: Int) = dtBuild.getBannerEligibility(cohortDay)

    /**
     * Builds older than the config variant's build number get the base default ad units; -1 (no
     * build number) never does.
     */
    override fun getBaseDefaultEligibility(adType: Int, cohortDay: Int): Boolean =
        cohortDay > 0 && AdmonMediation.instance.applicationData.buildNumber < cohortDay
}
