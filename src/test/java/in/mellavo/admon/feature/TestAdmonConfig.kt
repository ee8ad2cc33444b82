/*
 * Answers the mediation code's questions about the game and the player from mutable maps and
 * fields that a test fills before a session starts, then records every counter the code tracks so
 * the test can read it back. Missing keys fall back instead of failing: getRuntime gives an empty
 * string, getExperimentVariant gives 0, and a flag check is on only when its key maps to true.
 * Each feature method reads the flags map under its own name, so flags["featureRvLadderEnabled"] =
 * true switches that feature on. reset puts the player back to a fresh user between sessions.
 */
package `in`.mellavo.admon.feature

import `in`.mellavo.admon.AdmonConfig
import `in`.mellavo.admon.audioMediation.audio.model.AudioMobUiConfig
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The game's part of the mediation config in tests (AdsManager's anonymous AdmonConfig in the game):
 * runtimes, experiment variants and feature flags come from maps a test fills; every trackCounter call
 * is recorded.
 */
class TestAdmonConfig : AdmonConfig() {
    /**
     * Concurrent maps let worker threads read keys while the test thread writes them; getRuntime
     * hands each value back unchanged, such as "pr:0" for "admon_uid_integration_var1".
     */
    val runtimes = ConcurrentHashMap<String, String>()
    /**
     * A key with no entry reads as variant 0.
     */
    val variants = ConcurrentHashMap<String, Int>()
    /**
     * A missing key and an explicit false both read as off, because every check compares with ==
     * true.
     */
    val flags = ConcurrentHashMap<String, Boolean>()
    /** trackCounter calls, their arguments "|"-joined. */
    val counters = CopyOnWriteArrayList<String>()
    @Volatile var consent = true
    @Volatile var subscriber = false
    @Volatile var iapAmount = 0.0
    /**
     * Seconds since the epoch, the unit the payer tests use: now - 20 * 86_400 is a purchase 20
     * days ago. 0 is the reset value.
     */
    @Volatile var purchaseTime = 0L
    /**
     * getVideoLimit returns this; a fresh user gets 10.
     */
    @Volatile var videoCap = 10
    /**
     * userEmail returns the text exactly as set, including surrounding spaces and mixed case.
     */
    @Volatile var email = ""
    @Volatile var wallet = 0
    @Volatile var screenName = "home"
    @Volatile var noAdsBuyer = false
    /**
     * Both isTabletOrIPad and getIsTablet answer from this one field, so they cannot disagree.
     */
    @Volatile var tablet = false
    /** The game's audio ad screens (AdsManager's lists). */
    @Volatile var triggerScreens: Array<out String?> = emptyArray()
    @Volatile var continueScreens: Array<out String?> = emptyArray()
    @Volatile var discontinuePopups: Array<out String?> = emptyArray()
    /** The GameId the files and URLs carry. */
    @Volatile var game = 7

    /** Resets the maps and values to a fresh user of the game. */
    fun reset() {
        // Clearing counters here means a later counters(kind) call sees only the calls made in the
        // current session.
        runtimes.clear(); variants.clear(); flags.clear(); counters.clear()
        // These values repeat the defaults declared on the fields above.
        consent = true; subscriber = false; iapAmount = 0.0; purchaseTime = 0L; videoCap = 10
        email = ""; wallet = 0; screenName = "home"; noAdsBuyer = false; tablet = false
        triggerScreens = emptyArray(); continueScreens = emptyArray(); discontinuePopups = emptyArray()
    }

    /**
     * The trailing "|" matches on the whole first field. counters("ad_tracking") therefore skips
     * "ad_tracking_max|…" entries, while counters("ad_tracking_max") finds them.
     */
    fun counters(kind: String): List<String> = counters.filter { it.startsWith("$kind|") }

    override fun amazonBuild(): Boolean = false
    override fun applicationId(): String = "in.mellavo.wordtour"
    override fun countryCode(): String = "US"
    override fun dtBuild(): Boolean = false
    override fun dtBuildNumber(): Int = 0
    /**
     * game is not among the values reset restores. A test that needs a different id sets it in its
     * start block, as the custom adapter tests set 8.
     */
    override fun gameId(): Int = game
    override fun hasConsent(): Boolean = consent
    override fun installSource(): String = "organic"
    override fun installTimestamp(): Long = 1_700_000_000L
    override fun isSubscriber(): Boolean = subscriber
    override fun purchaseTimestamp(): Long = purchaseTime
    override fun syncId(): String = "sync-1"
    /**
     * Test mode can only be switched on through the flags map, under the key "testMode".
     */
    override fun testMode(): Boolean = flags["testMode"] == true
    override fun totalIAPAmount(): Double = iapAmount
    override fun trackingId(): String = "tracking-1"
    override fun userEmail(): String = email
    // The game hands its request signature fields as a JSON object.
    override fun userHashParams(): String = """{"hash":"h1"}"""
    override fun walletBalance(): Int = wallet
    override fun getVideoLimit(): Int = videoCap
    override fun getGameStatusToShowAppOpen(): Boolean = flags["gameStatusToShowAppOpen"] == true
    // As AdsManager answers it for the right side.
    override fun getAudioMobUIConfig(position: Int) = AudioMobUiConfig().apply {
        audioMobBannerUi = `in`.mellavo.wordtour.R.layout.audiomob_banner_ui_right; adSkip = `in`.mellavo.wordtour.R.id.ad_skip_right
        adTimerRectangle = `in`.mellavo.wordtour.R.id.ad_timer_rectangle_right; adRectangle = `in`.mellavo.wordtour.R.id.ad_rectangle_right
    }
    override fun getAudioTriggerScreens(): Array<out String?> = triggerScreens
    override fun getAudioContinueScreens(): Array<out String?> = continueScreens
    override fun getAudioDiscontinuePopups(): Array<out String?> = discontinuePopups
    /**
     * The nine arguments are joined in order, so field i of an entry is argument i. In
     * "ad_tracking_max|memory_tracking|…", split("|")[4] is f and [5] is g. An empty argument
     * leaves an empty field between two bars.
     */
    override fun trackCounter(k: String, p: String, c: String, o: String, f: String, g: String, s: String, co: String, oid: String) {
        counters.add(listOf(k, p, c, o, f, g, s, co, oid).joinToString("|"))
    }
    /**
     * A runtime with no entry is read as an empty string, not null.
     */
    override fun getRuntime(key: String): String = runtimes[key] ?: ""
    override fun getExperimentVariant(key: String): Int = variants[key] ?: 0
    override fun isUserNoAdsBuyer(): Boolean = noAdsBuyer
    override fun mediationBannerPlacementAtTop(): Boolean = flags["bannerAtTop"] == true
    /**
     * This is a getter, so each read sees screenName as the test last set it.
     */
    override val screen: String get() = screenName
    override fun isAndroid(): Boolean = true
    override val isTabletOrIPad: Boolean get() = tablet
    override fun getIsTablet(): Boolean = tablet
    override val userCountry: String get() = "US"
    override val applicationBundleId: String get() = "in.mellavo.wordtour"
    override val userSyncId: String get() = "sync-1"

    /**
     * Every feature switch from here to the end follows the same pattern: it is on only when the
     * flags map holds true under the method's own name.
     */
    override fun featureAdSurfacingBannerEnabled(): Boolean = flags["featureAdSurfacingBannerEnabled"] == true
    override fun featureAdSurfacingInterstitialEnabled(): Boolean = flags["featureAdSurfacingInterstitialEnabled"] == true
    override fun featureAdSurfacingVideoEnabled(): Boolean = flags["featureAdSurfacingVideoEnabled"] == true
    override fun featureAppOpenEnabled(): Boolean = flags["featureAppOpenEnabled"] == true
    override fun featureAudioAdsEnabled(): Boolean = flags["featureAudioAdsEnabled"] == true
    override fun featureDTBuildEnabled(): Boolean = flags["featureDTBuildEnabled"] == true
    override fun featureEarlyCohortEnabled(): Boolean = flags["featureEarlyCohortEnabled"] == true
    override fun featureForceClose(): Boolean = flags["featureForceClose"] == true
    override fun featureITCachingV3Enabled(): Boolean = flags["featureITCachingV3Enabled"] == true
    override fun featureLimitedAdTypesInit(): Boolean = flags["featureLimitedAdTypesInit"] == true
    override fun featureMultiMediationEnabled(): Boolean = flags["featureMultiMediationEnabled"] == true
    override fun featureMultipleBannerCachingEnabled(): Boolean = flags["featureMultipleBannerCachingEnabled"] == true
    override fun featurePostBidEnabled(): Boolean = flags["featurePostBidEnabled"] == true
    override fun featurePriceCeilingBannerEnabled(): Boolean = flags["featurePriceCeilingBannerEnabled"] == true
    override fun featureRVAfterReward(): Boolean = flags["featureRVAfterReward"] == true
    override fun featureRVCachingEnabled(): Boolean = flags["featureRVCachingEnabled"] == true
    override fun featureRVCoolDownPayersEnabled(): Boolean = flags["featureRVCoolDownPayersEnabled"] == true
    override fun featureSelectiveInitEnabled(): Boolean = flags["featureSelectiveInitEnabled"] == true
    override fun featureSoundTracking(): Boolean = flags["featureSoundTracking"] == true
    override fun featureUIDIntegration(): Boolean = flags["featureUIDIntegration"] == true
    override fun featureAdsOnInactivityEnabled(): Boolean = flags["featureAdsOnInactivityEnabled"] == true
    override fun featureAudioAdsCaching(): Boolean = flags["featureAudioAdsCaching"] == true
    override fun featureBackToBackAdsEnabled(): Boolean = flags["featureBackToBackAdsEnabled"] == true
    override fun featureBannerPositioningEnabled(): Boolean = flags["featureBannerPositioningEnabled"] == true
    override fun featureBrightSdkEnabled(): Boolean = flags["featureBrightSdkEnabled"] == true
    override fun featureConfirmedClickEnabled(): Boolean = flags["featureConfirmedClickEnabled"] == true
    override fun featureCustomAdapterEnabled(): Boolean = flags["featureCustomAdapterEnabled"] == true
    override fun featureDoubleBannersEnabled(): Boolean = flags["featureDoubleBannersEnabled"] == true
    override fun featureFlutterBannerFlowV2Enabled(): Boolean = flags["featureFlutterBannerFlowV2Enabled"] == true
    override fun featureItAdsPersonalisationEnabled(): Boolean = flags["featureItAdsPersonalisationEnabled"] == true
    override fun featureMemoryTrackingEnabled(): Boolean = flags["featureMemoryTrackingEnabled"] == true
    override fun featureMysteryBoxEnabled(): Boolean = flags["featureMysteryBoxEnabled"] == true
    override fun featureNoAdsPricingEnabled(): Boolean = flags["featureNoAdsPricingEnabled"] == true
    override fun featurePrebidEnabled(): Boolean = flags["featurePrebidEnabled"] == true
    override fun featureRVCachingV3Enabled(): Boolean = flags["featureRVCachingV3Enabled"] == true
    override fun featureReducedRewardedVideoEnabled(): Boolean = flags["featureReducedRewardedVideoEnabled"] == true
    override fun featureRvLadderEnabled(): Boolean = flags["featureRvLadderEnabled"] == true
    override fun featureScreenTransitionAdsEnabled(): Boolean = flags["featureScreenTransitionAdsEnabled"] == true
    override fun featureW2eLetterRevealV2Enabled(): Boolean = flags["featureW2eLetterRevealV2Enabled"] == true
    override fun featureWordMasterWithAdsEnabled(): Boolean = flags["featureWordMasterWithAdsEnabled"] == true
}
