package `in`.mellavo.admon.feature

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * F4: interstitial personalisation gates the game's interstitials (AdsManager.canShowInterstitialAd):
 * after the puzzle interval it opens, and an interstitial shown from a main puzzle closes it again.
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
}
