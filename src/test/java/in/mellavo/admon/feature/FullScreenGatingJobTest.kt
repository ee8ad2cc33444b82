package `in`.mellavo.admon.feature

import android.app.ActivityManager
import `in`.mellavo.admon.feature.itAdsPersonalisation.ItAdsPersonalisation
import `in`.mellavo.admon.feature.limitedAdTypesInit.LimitedAdTypesInitRuntime
import `in`.mellavo.admon.util.MediationUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Full-screen gating. Interstitial personalisation gates the game's interstitials
 * (AdsManager.canShowInterstitialAd): after the puzzle interval it opens, and an interstitial shown from
 * a main puzzle closes it again. P2E ad tuning gates interstitials and rewarded videos by puzzle, cooldown
 * and hourly cap. Reduced rewarded video leaves the RV backfill out on a low-memory device. Limited ad
 * types: crash days in the history move the player up a crash phase, which caps the app-open ad units.
 */
@RunWith(RobolectricTestRunner::class)
class FullScreenGatingJobTest {
    @Test
    fun interstitialOpensAfterThePuzzleIntervalAndClosesWhenShown() {
        val admon = FeatureHost.start(before = { FeatureHost.saveMediationConfig() }) {
            flags["featureItAdsPersonalisationEnabled"] = true
            variants["admon_it_personalization"] = 1
            // One cohort, one clear-time bucket, four active-day buckets: 60 s cooldown, 2 puzzles,
            // both interval and cooldown needed, no frequency increase.
            runtimes["admon_it_personalisation_non_payer_var1_new"] = "0:0:0_1_2_3:60:60:60:60:2:2:2:2:0:0:0:0:0:0:0:0"
        }
        val gate = admon.featureController.itAdsPersonalisation
        assertFalse(gate.canShowInterstitialAd())
        // The game reports a clear per finished puzzle, so the next one comes after this one is counted.
        val cleared = ItAdsPersonalisation::class.java.getDeclaredField("numPuzzleCompleteSinceInterstitial").apply { isAccessible = true }
        repeat(2) { n ->
            admon.onAction("""{"action":"onPuzzleClear","puzzleType":"main","puzzleTime":30}""")
            FeatureHost.waitFor { cleared.getInt(gate) == n + 1 }
        }
        FeatureHost.waitFor { gate.canShowInterstitialAd() }

        admon.applicationData.setItViewCallFromMainPuzzle(true)
        FeatureHost.waitFor { admon.mediation.isInterstitialAvailable(false) }
        assertTrue(admon.mediation.showInterstitial())
        FeatureHost.waitFor { "onInterstitialAdHidden" in FeatureHost.events }
        assertFalse(gate.canShowInterstitialAd())
    }

    @Test
    fun p2eGatesInterstitialsAndRewardedVideos() {
        val admon = FeatureHost.start(before = { FeatureHost.saveMediationConfig() }) {
            variants["admon_network_level_surfacing"] = 1
            // One cohort, organic installs: IT cooldown 60 s, no IT puzzle frequency, IT from puzzle 5,
            // 1 rewarded video an hour, from puzzle 3 (level + 1), 10 coins, 20 at the outro.
            runtimes["ad_tuning_tracker_var1"] = "0:organic:60:-1:5:1:3:10:20"
        }
        val session = FeatureHost.events.first { it.startsWith("onInitialized:") }
        assertTrue(session, "\"p2eAdTuning\":{\"isP2EEnabled\":true,\"w2ePuzzleUnlock\":3,\"w2eCoinGrant\":10" in session)
        val mediation = admon.mediation
        assertFalse(mediation.canShowP2EInterstitial(4))
        assertTrue(mediation.canShowP2EInterstitial(6))
        FeatureHost.waitFor { mediation.isInterstitialAvailable(false) }
        assertTrue(mediation.showInterstitial())
        FeatureHost.waitFor { "onInterstitialAdHidden" in FeatureHost.events }
        FeatureHost.waitFor { !mediation.canShowP2EInterstitial(6) }

        assertFalse(mediation.canShowP2ERewardedVideo(1))
        assertTrue(mediation.canShowP2ERewardedVideo(2))
        FeatureHost.waitFor { mediation.isRewardedVideoAvailable(false) }
        assertTrue(mediation.showRewardedVideo("""{"cooldownFeatureUsed":"p2eAdTuning"}"""))
        FeatureHost.waitFor { FeatureHost.events.any { it.startsWith("onRewardedVideoAdHidden") } }
        FeatureHost.waitFor { !mediation.canShowP2ERewardedVideo(2) }
    }

    @Test
    fun reducedRewardedVideoLeavesTheBackfillOut() {
        val admon = FeatureHost.start(before = {
            FeatureHost.saveMediationConfig()
            shadowOf(FeatureHost.activity.getSystemService(ActivityManager::class.java))
                .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 2048L * 1024 * 1024 })
        }) {
            flags["featureReducedRewardedVideoEnabled"] = true
            variants["admon_w2e_multi_deinit"] = 1
            // Devices with at most 3 GB.
            runtimes["admon_w2e_multi_deinit"] = "3072"
        }
        assertTrue(admon.featureController.reducedRewardedVideo.isFeatureEnabled)
        FeatureHost.waitFor { admon.mediation.isInterstitialAvailable(false) }
        assertEquals(null, admon.mediation.getAdUnitForAdUnitId(FeatureHost.unit("a2")))
        assertTrue(admon.mediation.getAdUnitForAdUnitId(FeatureHost.unit("a1")) != null)
    }

    @Test
    fun crashDaysRaiseThePhaseAndCapAppOpenUntilTheRevertWindowIsClean() {
        fun session(fresh: Boolean, before: () -> Unit = {}) = FeatureHost.start(before = {
            FeatureHost.saveMediationConfig(appOpen = listOf(FeatureHost.unit("d1"), FeatureHost.unit("d2")))
            before()
        }, fresh = fresh, configure = limitedAdTypesInitOn)
        val admon = session(fresh = true) {
            saveCrashesOfTheLastTwoDays()
        }
        assertTrue(admon.featureController.limitedAdTypesInit.isFeatureEnabled)
        assertEquals(1, admon.applicationData.currentPhase)
        assertEquals(listOf(FeatureHost.unit("d1")), admon.mediation.mediationData.appOpenAdUnit)
        // The move clears the crash history here (and on the server).
        assertEquals(0, admon.featureController.historicalClient.getTotalCrashesEntries())
        FeatureHost.waitFor { FeatureHost.config.counters("ad_crashes_bounce").any { it.startsWith("ad_crashes_bounce|flow_logic|selective_de_init|phase_change|") } }

        // The next session finds no crash day in phase 1's revert window (3 days): back to phase 0,
        // phase 1 remembered, and every app-open unit.
        admon.onAppPause(true)
        FeatureHost.waitFor { DataBaseHelper.instance.primitiveSettings.getStringOrNull("CRASHES_DATA_STORE") == "[]" }
        val next = session(fresh = false)
        assertEquals(0, next.applicationData.currentPhase)
        assertEquals(1, next.applicationData.previousPhase)
        assertEquals(listOf(FeatureHost.unit("d1"), FeatureHost.unit("d2")), next.mediation.mediationData.appOpenAdUnit)
    }

    @Test
    fun crashDataDeleteIsSentAfterTheFetchFails() {
        FeatureHost.start(before = {
            FeatureHost.saveMediationConfig()
            saveCrashesOfTheLastTwoDays()
        }, configure = limitedAdTypesInitOn)
        // The crash-data fetch fails (the service has no answer here); the delete the phase move
        // asked for meanwhile goes out after it.
        FeatureHost.waitFor { FeatureHost.requests.count { it.startsWith("POST /admon/rest") } == 2 }
    }

    @Test
    fun runtimeEntryWithAnEmptyCountryListAppliesEverywhere() {
        FeatureHost.start()
        assertTrue(LimitedAdTypesInitRuntime().loadRuntime("7:2_3_4_5:0:2:3_3_3_3:7_7_7_7:1:0:"))
    }

    private val limitedAdTypesInitOn: TestAdmonConfig.() -> Unit = {
        flags["featureLimitedAdTypesInit"] = true
        variants["admon_limited_ad_types_init"] = 1
        // 7 DAU days; 2 crash days move phase 0 up; phase 1 strength 2. The country entry is for
        // other countries (9 crash days), so the global one applies.
        runtimes["admon_limited_ad_types_init_var1"] = "7:2_3_4_5:0:2:3_3_3_3:7_7_7_7:1:0"
        runtimes["admon_limited_ad_types_init_var2"] = "7:2_3_4_5:0:2:3_3_3_3:7_7_7_7:1:0"
        runtimes["admon_limited_ad_types_init_country_var1"] = "7:9_9_9_9:0:2:3_3_3_3:7_7_7_7:1:0:IN_BR"
        runtimes["admon_limited_ad_types_init_country_var2"] = "7:9_9_9_9:0:2:3_3_3_3:7_7_7_7:1:0:IN_BR"
    }

    /** An earlier session's crash history: crashes yesterday and the day before. */
    private fun saveCrashesOfTheLastTwoDays() {
        val midnight = MediationUtil.getMidnightTimestamp()
        DataBaseHelper.instance.primitiveSettings.putString(
            "CRASHES_DATA_STORE",
            """[{"midNightTimeStamp":${midnight - 86_400},"crashesCount":1},{"midNightTimeStamp":${midnight - 2 * 86_400},"crashesCount":2}]"""
        )
    }
}
