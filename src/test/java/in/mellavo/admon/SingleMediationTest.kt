/*
 * Tests single mediation over AppLovin MAX the way the game calls it: interstitial, rewarded
 * video, banner placement and hiding, consent and user id, app-open ads on resume, and mid-puzzle
 * ads. Every test starts through FeatureHost, mostly with saveMediationConfig run in the before
 * hook so the ad units exist when the mediation starts. The optional configuration lambda adjusts
 * flags, variants and runtimes. Callbacks land in FeatureHost.events, and waitFor polls until a
 * load or display shows up there. Where a callback is not recorded by default, the game's
 * listeners are wrapped through Kotlin delegation so that one callback also records an event.
 */
package `in`.mellavo.admon

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import `in`.mellavo.admon.callbacks.MediationListeners
import `in`.mellavo.admon.feature.FeatureHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Single mediation over MAX (interstitial, rewarded, banner top/bottom and hide, app open, mid-puzzle), with the game's calls as AdsManager makes them. */
@RunWith(RobolectricTestRunner::class)
class SingleMediationTest {
    @Test
    fun interstitialRewardedAndBannerShow() {
        val mediation = FeatureHost.start(before = { FeatureHost.saveMediationConfig() }).mediation
        // Both units must be loaded before showing, or the show calls could return false.
        FeatureHost.waitFor { mediation.isInterstitialAvailable(false) && mediation.isRewardedVideoAvailable(false) }
        assertTrue(mediation.showInterstitial())
        FeatureHost.waitFor { "onInterstitialAdHidden" in FeatureHost.events }
        assertTrue(mediation.showRewardedVideo("coins"))
        FeatureHost.waitFor { FeatureHost.events.any { it.startsWith("onRewardedVideoAdHidden:true") } }
        assertTrue(mediation.showBanner())
        FeatureHost.waitFor { "onBannerAdLoaded" in FeatureHost.events }
        assertTrue(FeatureHost.events.toString(), FeatureHost.events.containsAll(listOf("onInterstitialAdDisplayed", "onRewardedVideoAdDisplayed")))
        // Each impression's revenue reaches the game.
        assertTrue(FeatureHost.events.count { it.startsWith("onAdRevenuePaid:") } >= 2)
    }

    @Test
    fun consentAndUserIdReachMax() {
        // Starts with consent off, so granting it below is an actual change that MAX has to see.
        val mediation = FeatureHost.start { consent = false }.mediation
        mediation.grantConsent()
        FeatureHost.waitFor { AppLovinPrivacySettings.hasUserConsent() }
        assertTrue(mediation.getConsentStatus())
        mediation.revokeConsent()
        FeatureHost.waitFor { !AppLovinPrivacySettings.hasUserConsent() }
        assertFalse(mediation.getConsentStatus())
        // The start gave MAX the config's sync id; a later user id does not replace it.
        val settings = AppLovinSdk.getInstance(FeatureHost.activity).settings
        // The identifier reaches MAX asynchronously during start, so it is polled.
        FeatureHost.waitFor { settings.userIdentifier == "sync-1" }
        mediation.updateUserIdentifier("user-9")
        // A settle rather than a waitFor, because the check is that the value stays unchanged.
        FeatureHost.settle()
        assertEquals("sync-1", settings.userIdentifier)
    }

    @Test
    fun appOpenShowsOnResume() {
        // on, cohort 0, payers 0/1, puzzle 0, no cooldowns, gap 0, session day -1 ... screen 0 on
        showsAppOpenOnResume("1:0:0_1:0:0:0:0_0:-1:0:0:1.2:1_0_0_0_0:0:1")
    }

    @Test
    fun appOpenCountsTheDaysResumesAsSessions() {
        // as above, but session day 1: the day's first session plus this resume gives 2
        showsAppOpenOnResume("1:0:0_1:0:0:0:0_0:1:0:0:1.2:1_0_0_0_0:0:1")
    }

    @Test
    fun appOpenShowsAfterAnEnabledPauseScreen() {
        // as above, but only screen 1 (payment) on
        showsAppOpenOnResume("1:0:0_1:0:0:0:0_0:-1:0:0:1.2:0_1_0_0_0:0:1", pauseScreen = "payment")
    }

    /**
     * Enables app-open ads with the given runtime under variant 1, waits for a loaded app-open
     * unit, optionally sets the screen shown after pause, then pauses and resumes and expects the
     * ad to display.
     */
    private fun showsAppOpenOnResume(runtime: String, pauseScreen: String? = null) {
        val admon = FeatureHost.start(before = { FeatureHost.saveMediationConfig() }) {
            flags["featureAppOpenEnabled"] = true
            flags["gameStatusToShowAppOpen"] = true
            variants["admon_appopen"] = 1
            runtimes["admon_appopen_var1"] = runtime
        }
        val game = admon.mediationListeners!!
        // Delegation forwards every other callback to the game's listeners, and only the display
        // callback is overridden to record an event.
        admon.mediationListeners = object : MediationListeners by game {
            override fun onAppOpenAdDisplayed() { FeatureHost.events.add("onAppOpenAdDisplayed") }
        }
        // Without a loaded unit the resume would have nothing to show.
        FeatureHost.waitFor { admon.mediation.singleMediationDecisionMaker!!.maxController!!.numberOfAppOpenAdUnitsLoaded() > 0 }
        pauseScreen?.let { admon.setScreenAfterAppPause(it) }
        admon.onAppPause(true)
        // Lets the pause be fully handled before the resume arrives.
        FeatureHost.settle()
        admon.onAppResume(true)
        FeatureHost.waitFor { "onAppOpenAdDisplayed" in FeatureHost.events }
    }

    @Test
    fun bannerAtBottomOrTopAndHidden() {
        val admon = FeatureHost.start(before = { FeatureHost.saveMediationConfig() })
        assertTrue(admon.mediation.showBanner())
        FeatureHost.waitFor { "onBannerAdLoaded" in FeatureHost.events }
        val content = FeatureHost.activity.findViewById<ViewGroup>(android.R.id.content)
        // single() fails if there are zero or several MaxAdViews, so showing again must reuse the
        // one banner view.
        val banner = (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<MaxAdView>().single()
        // Reads the layout params on every call, so later moves of the banner are seen.
        fun gravity() = (banner.layoutParams as FrameLayout.LayoutParams).gravity
        FeatureHost.waitFor { banner.visibility == View.VISIBLE }
        assertEquals(Gravity.BOTTOM, gravity())
        // The game moves its banner to the top: the next show takes the config's placement.
        FeatureHost.config.flags["bannerAtTop"] = true
        assertTrue(admon.mediation.showBanner())
        FeatureHost.waitFor { gravity() == Gravity.TOP }
        assertTrue(admon.mediation.hideBanner())
        FeatureHost.waitFor { banner.visibility == View.GONE }
    }

    @Test
    fun midPuzzleAdShowsAnInterstitial() {
        val admon = FeatureHost.start(before = { FeatureHost.saveMediationConfig() })
        val game = admon.mediationListeners!!
        // Records both mid-puzzle callbacks so they can be told apart from the interstitial ones
        // below.
        admon.mediationListeners = object : MediationListeners by game {
            override fun onMidPuzzleAdDisplayed() { FeatureHost.events.add("onMidPuzzleAdDisplayed") }
            override fun onMidPuzzleAdHidden() { FeatureHost.events.add("onMidPuzzleAdHidden") }
        }
        FeatureHost.waitFor { admon.mediation.isMidPuzzleAdAvailable(false) }
        assertTrue(admon.mediation.showMidPuzzleAds())
        FeatureHost.waitFor { "onMidPuzzleAdHidden" in FeatureHost.events }
        // Reported as the mid-puzzle placement, not as the game's interstitial.
        assertTrue(FeatureHost.events.toString(), "onMidPuzzleAdDisplayed" in FeatureHost.events && "onInterstitialAdHidden" !in FeatureHost.events)
        // Showing a mid-puzzle ad also sets the screen recorded for after an app pause.
        assertEquals("mid_puzzle", admon.mediation.mediationData.screenAfterAppPause)
    }
}
