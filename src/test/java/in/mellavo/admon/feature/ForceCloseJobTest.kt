package `in`.mellavo.admon.feature

import android.content.Intent
import android.view.View
import android.widget.TextView
import `in`.mellavo.admon.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Force close v2 with the X button. While an interstitial is open (the game paused under it), the X
 * button comes over the game's activity with its countdown; a tap after the countdown brings the game
 * back (closing the ad) and tracks the forced close.
 */
@RunWith(RobolectricTestRunner::class)
class ForceCloseJobTest {
    @Test
    fun xButtonClosesTheOpenInterstitial() {
        val admon = FeatureHost.start(before = { FeatureHost.saveMediationConfig() }) {
            flags["featureForceClose"] = true
            variants["admon_inter_force_close_x_button"] = 1
            // Normal close off; X button for interstitials at once (0 s) with a 1 s countdown, no network excluded.
            runtimes["admon_inter_force_close_x_button_set1"] = "0:0:1_1:interstitial@-1:all:1:0:1_1:interstitial@0^1:all:none:none"
        }
        FeatureHost.waitFor { admon.mediation.isInterstitialAvailable(false) }
        val adUnit = admon.mediation.getAdUnitForName("INTERSTITIAL")!!
        // The ad's activity covers the game: the game pauses, then MAX reports the ad displayed (the
        // stand-in's ads close at once, so the test plays that callback's join itself).
        admon.onAppPause(true)
        FeatureHost.waitFor { admon.applicationData.appPause }
        admon.featureController.onAdDisplayed(adUnit)

        val activity = FeatureHost.activity
        FeatureHost.waitFor { activity.findViewById<View>(R.id.close_button) != null }
        FeatureHost.waitFor { activity.findViewById<TextView>(R.id.progress_text).text == "x" }
        assertTrue(FeatureHost.config.counters("ad_tracking_max").any { "|x_button_view|" in it })
        activity.findViewById<View>(R.id.close_button).performClick()

        val back = shadowOf(activity.application).nextStartedActivity
        assertNotNull(back)
        assertEquals(activity.javaClass.name, back.component!!.className)
        assertTrue(back.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        val attempt = FeatureHost.config.counters("ad_tracking_max").single { "|attempt|" in it }.split("|")
        assertEquals("1", attempt[4])
    }
}
