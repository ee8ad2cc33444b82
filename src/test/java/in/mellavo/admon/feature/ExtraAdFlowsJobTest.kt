package `in`.mellavo.admon.feature

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Extra-ad flows. Ads on inactivity: when the player does nothing for the runtime's inactivity
 * time, the game is asked to show the toaster, and after it the mediation shows an interstitial on
 * inactivity. Screen-transition ads: a move between two eligible screens shows one. Back-to-back: with
 * two eligible interstitial units loaded, the game's one interstitial shows both, one after the other.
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

    @Test
    fun screenTransitionShowsAnAd() {
        val admon = FeatureHost.start(before = { FeatureHost.saveMediationConfig() }) {
            flags["featureScreenTransitionAdsEnabled"] = true
            variants["admon_screen_transition_ads"] = 1
            // From day 0 and puzzle 0, no transition threshold, no cooldowns, up to 5 ads, both
            // switches on, "home" and "shop" eligible both ways, no reward, no delay.
            runtimes["admon_sta_set1"] = "0_0:0:0:-1_-1_-1_-1_-1_-1:0:5:-1:1_1:home@2^shop@2:0_0:1.5_1.2:-1:0:0.0:0:0:0:0"
        }
        assertTrue(admon.featureController.screenTransitionAds.featureEligibility)
        FeatureHost.waitFor { admon.mediation.isScreenTransitionAdsAvailable() }
        admon.onAction("""{"action":"onScreenChange","currScreen":"home"}""")
        FeatureHost.waitFor { admon.applicationData.screen == "home" }
        admon.onAction("""{"action":"onScreenChange","currScreen":"shop"}""")
        FeatureHost.waitFor { "onScreenTransitionAdDisplayed" in FeatureHost.events }
    }

    @Test
    fun backToBackShowsTwoAdsForOneInterstitial() {
        val admon = FeatureHost.start(before = { FeatureHost.saveMediationConfig() }) {
            flags["featureBackToBackAdsEnabled"] = true
            variants["admon_b2b_ads"] = 1
            // From day 0, no impression minimum; the interstitial and the RV backfill unit eligible;
            // no network priority or exclusion; 2 units loaded; frequency gap 0 (the trigger); no
            // cpm thresholds.
            runtimes["admon_b2b_it_ads_set1_new"] = "0_0:0_0:IT0_VI0:1.0:-1:-1:2:0:-1:-1:0:0:0"
        }
        fun b2b(kind: String) = FeatureHost.config.counters("ad_tracking_admon").filter { it.split("|")[2] == kind }
        // The feature starts in the background; its eligibility event (first session) is sent once it has.
        FeatureHost.waitFor { b2b("b2b_ads_eligibility").any { it.split("|")[3].startsWith("true@") } }
        FeatureHost.waitFor { admon.mediation.isInterstitialAvailable(false) && admon.mediation.getAdUnitForName("RV_BACKFILL")?.loaded == true }
        assertTrue(admon.mediation.showInterstitial())
        FeatureHost.waitFor { b2b("b2b_ads_second_ad_complete").isNotEmpty() }
        FeatureHost.waitFor { "onInterstitialAdHidden" in FeatureHost.events }
        assertEquals(1, b2b("b2b_ads_view").size)
        assertEquals(1, b2b("b2b_ads_first_ad_complete").size)
        assertEquals(1, FeatureHost.events.count { it == "onInterstitialAdHidden" })
        // Both ads were paid for on the back-to-back placement.
        assertEquals(2, FeatureHost.events.count { it == "onAdRevenuePaid:AppLovin:INTER:back_to_back_it" })
    }

    @Test
    fun backToBackOfAnInterstitialAndAVideoPutsBothBackOnTheirOwnPlacements() {
        val admon = FeatureHost.start(before = { FeatureHost.saveMediationConfig() }) {
            flags["featureBackToBackAdsEnabled"] = true
            variants["admon_b2b_ads"] = 1
            // As above, with the interstitial and the rewarded video VIDEO_1 eligible.
            runtimes["admon_b2b_it_ads_set1_new"] = "0_0:0_0:IT0_RV1:1.0:-1:-1:2:0:-1:-1:0:0:0"
        }
        FeatureHost.waitFor { admon.mediation.isInterstitialAvailable(false) && admon.mediation.getAdUnitForName("VIDEO_1")?.loaded == true }
        assertTrue(admon.mediation.showInterstitial())
        FeatureHost.waitFor { "onInterstitialAdHidden" in FeatureHost.events }
        assertEquals(1, admon.mediation.getAdUnitForName("INTERSTITIAL")?.gamePlacement)
        assertEquals(3, admon.mediation.getAdUnitForName("VIDEO_1")?.gamePlacement)
    }
}
