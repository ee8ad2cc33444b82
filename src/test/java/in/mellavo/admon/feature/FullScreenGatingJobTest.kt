package `in`.mellavo.admon.feature

import android.app.ActivityManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * F4: full-screen gating. Interstitial personalisation gates the game's interstitials
 * (AdsManager.canShowInterstitialAd): after the puzzle interval it opens, and an interstitial shown from
 * a main puzzle closes it again. P2E ad tuning gates interstitials and rewarded videos by puzzle, cooldown
 * and hourly cap. Reduced rewarded video leaves the RV backfill out on a low-memory device.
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
        repeat(2) { admon.onAction("""{"action":"onPuzzleClear","puzzleType":"main","puzzleTime":30}""") }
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
}
