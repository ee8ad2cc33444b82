package `in`.mellavo.admon.audioMediation

import android.view.ViewGroup
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.audio.odeeo.OdeeoLogo
import `in`.mellavo.admon.audio.audioMobAds.AudioMobGamePosition
import `in`.mellavo.admon.callbacks.AudioMediationListeners
import `in`.mellavo.admon.feature.FeatureHost
import `in`.mellavo.admon.multiMediation.audio.audioMobAds.AudioMobAds
import `in`.mellavo.admon.multiMediation.audio.audioMobAds.skippableAds.AudioMobSkippableController
import `in`.mellavo.admon.multiMediation.audio.audioMobAds.skippableAds.AudioMobSkippableModel
import `in`.mellavo.wordtour.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * An audio ad plays when the game changes to a trigger screen. The audio SDKs and controllers are
 * process singletons that earlier starts leave behind: a sandbox of its own.
 */
@RunWith(RobolectricTestRunner::class)
class AudioAdsTest {
    @Test
    @Config(instrumentedPackages = ["in.mellavo.admon.test.audio"])
    fun audioAdPlaysOnTriggerScreen() {
        val admon = FeatureHost.start {
            game = 9 // a game with an AudioMob key
            flags["featureAudioAdsEnabled"] = true
            triggerScreens = arrayOf("level")
            variants["admon_audioads"] = 1
            // on, payers 0/1, from puzzle 0, 5 a puzzle, cohort 0, no last-ad gaps, no puzzle-start
            // wait, no puzzle gap, threshold 0, opt-out 10 s, no sound check, screen switch on
            runtimes["admon_audio_var1"] = "1:0_1:0:5:0:0_0_0:0_0_0:0:0:0:10:0:1"
        }
        val audio = mutableListOf<String>()
        admon.audioMediationListeners = object : AudioMediationListeners {
            override fun onAudioAdDisplayed() { audio.add("displayed") }
        }
        FeatureHost.waitFor { admon.audioMediation.audioController.audioMobController.isAdAvailable() }
        admon.onAction("""{"action":"onScreenChange","currScreen":"level"}""")
        FeatureHost.waitFor { "displayed" in audio }
    }

    @Test
    @Config(instrumentedPackages = ["in.mellavo.admon.test.audio"])
    fun cachedSkippableAdShownAgainLeavesOneOverlay() {
        FeatureHost.start()
        // The banner UI the game sets for the right side, as AdsManager.setAudioMobUiConfig does.
        AudioMobGamePosition.audioMobBannerUi = R.layout.audiomob_banner_ui_right
        AudioMobGamePosition.adSkip = R.id.ad_skip_right
        AudioMobGamePosition.adTimerRectangle = R.id.ad_timer_rectangle_right
        AudioMobGamePosition.adRectangle = R.id.ad_rectangle_right
        val model = AudioMobSkippableModel(AudioMobSkippableController(AudioMobAds), AudioMobAds, "AMSK0")
        repeat(2) {
            model.showAudioAd(0)
            FeatureHost.settle()
        }
        val content = FeatureHost.activity.findViewById<ViewGroup>(android.R.id.content)
        val overlays = (0 until content.childCount).count { content.getChildAt(it).findViewById<ViewGroup>(R.id.ad_rectangle_right) != null }
        assertEquals(1, overlays)
    }

    @Test
    @Config(instrumentedPackages = ["in.mellavo.admon.test.audio"])
    fun odeeoLogoBuiltAfterAFailedFirstInit() {
        FeatureHost.start { game = 9 }
        val logo = OdeeoLogo()
        AdmonMediationSettings.instance.activity = null
        assertThrows(NullPointerException::class.java) { logo.initLogoAds(null, 9, 1) }
        AdmonMediationSettings.setActivity(FeatureHost.activity)
        logo.initLogoAds(null, 9, 1)
        assertTrue(logo.destroyAd())
    }
}
