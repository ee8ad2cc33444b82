/*
 * Drives AdmonMediation through FeatureHost, whose start returns an already initialized instance
 * and whose events list records the callbacks the game would receive. The tests cover a repeated
 * initialize, pause and resume times saved in the settings, screen changes sent as JSON actions,
 * and actions that arrive while the instance is not initialized. Work runs asynchronously, so
 * waitFor polls for an expected state, while settle only drains pending work before a check that
 * something did not happen.
 */
package `in`.mellavo.admon

import `in`.mellavo.admon.feature.DataBaseHelper
import `in`.mellavo.admon.feature.FeatureHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The mediation starts as the game starts it; pause, resume and game actions. */
@RunWith(RobolectricTestRunner::class)
class AdmonMediationTest {
    @Test
    fun initializeCallsBackTheGame() {
        val admon = FeatureHost.start()
        assertTrue(FeatureHost.events.toString(), FeatureHost.events.any { it.startsWith("onInitialized:{") })
        assertTrue(admon.isInitialized)
        // A second initialize is ignored: no second callback.
        admon.initialize(FeatureHost.config)
        // Lets any queued callback run first, so a second onInitialized would already be counted.
        FeatureHost.settle()
        assertEquals(1, FeatureHost.events.count { it.startsWith("onInitialized") })
    }

    @Test
    fun pauseResumeAndScreenChange() {
        val admon = FeatureHost.start()
        admon.onAppPause(true)
        FeatureHost.waitFor { admon.applicationData.appPause }
        val settings = DataBaseHelper.instance.primitiveSettings
        // The pause time is read back and kept, because the resume time below must be no earlier
        // than it.
        val paused = settings.getLong("last_app_pause_time", 0L)
        assertTrue(paused > 0)
        admon.onAppResume(true)
        FeatureHost.waitFor { !admon.applicationData.appPause }
        assertTrue(settings.getLong("last_app_resume_time", 0L) >= paused)
        admon.onAction("""{"action":"onScreenChange","currScreen":"shop"}""")
        FeatureHost.waitFor { admon.applicationData.screen == "shop" }
        // Malformed or unknown actions are dropped without harm.
        admon.onAction("not json")
        admon.onAction("""{"action":"noSuchAction"}""")
        admon.onAction("""{"action":"onScreenChange","currScreen":"home"}""")
        FeatureHost.waitFor { admon.applicationData.screen == "home" }
        // After the move to home, lastSanitizeScreen still holds shop, showing the malformed and
        // unknown actions in between changed nothing.
        assertEquals("shop", admon.applicationData.lastSanitizeScreen)
    }

    @Test
    fun actionsBeforeInitializationAreDropped() {
        val admon = FeatureHost.start()
        // Forcing the flag off makes the started instance behave as if initialization had not
        // happened.
        admon.isInitialized = false
        admon.onAction("""{"action":"onScreenChange","currScreen":"shop"}""")
        admon.onAppPause(true)
        FeatureHost.settle()
        assertFalse(admon.applicationData.screen == "shop")
        assertFalse(admon.applicationData.appPause)
    }
}
