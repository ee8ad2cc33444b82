package `in`.mellavo.admon.feature

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * F6: ads on inactivity. When the player does nothing for the runtime's inactivity time, the game is
 * asked to show the toaster, and after it the mediation shows an interstitial on inactivity.
 */
@RunWith(RobolectricTestRunner::class)
class ExtraAdFlowsJobTest {
    @Test
    fun inactivityShowsTheToasterThenAnAd() {
        val admon = FeatureHost.start(before = { FeatureHost.saveMediationConfig() }) {
            flags["featureAdsOnInactivityEnabled"] = true
            variants["admon_ad_on_inactivity"] = 1
            // From day 0 for everyone, no puzzle minimum, 1 s of inactivity, 1 s toaster, the
            // interstitial ad unit IT0 eligible.
            val runtime = "0_0:0:1:0:10:1:30_-1:30_45_30:-1:IT0:1.0:0.6:1.0:1"
            runtimes["admon_ad_on_inactivity_set1"] = runtime
            runtimes["admon_ad_on_inactivity_set2"] = runtime
        }
        FeatureHost.waitFor { admon.mediation.isInterstitialAvailable(false) }
        admon.onAction("""{"action":"onUserInteraction"}""")
        FeatureHost.waitFor { "showAdOnInactivityToaster:1:1" in FeatureHost.events }
        FeatureHost.waitFor { "onAdOnInactivityDisplayed" in FeatureHost.events }
        assertTrue(FeatureHost.events.indexOf("showAdOnInactivityToaster:1:1") < FeatureHost.events.indexOf("onAdOnInactivityDisplayed"))
    }
}
