package `in`.mellavo.admon.feature

import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * F3: the local store and the history. An interstitial the game shows and a puzzle it clears land in
 * the history (SQLDelight database over DataBaseHelper), and its queries answer with them.
 */
@RunWith(RobolectricTestRunner::class)
class HistoryJobTest {
    @Test
    fun impressionsAndPuzzleClearsAreRecordedAndQueried() {
        val admon = FeatureHost.start(before = { FeatureHost.saveMediationConfig() })
        val history = admon.featureController.historicalClient
        assertTrue(history.isInitialized)
        // The decision the start stored in the settings store.
        assertEquals("0", DataBaseHelper.getFromSettings("multi_mediation_flag"))
        val dayStart = MediationUtil.getCurrentTimestamp() - 86_400
        val dayEnd = MediationUtil.getCurrentTimestamp() + 86_400
        val impsBefore = runBlocking { history.getRecordCountForAdType(1) }
        val todayBefore = runBlocking { history.getImpsCountLastNDays(1, dayStart, dayEnd) }

        FeatureHost.waitFor { admon.mediation.isInterstitialAvailable(false) }
        assertTrue(admon.mediation.showInterstitial())
        FeatureHost.waitFor { "onInterstitialAdHidden" in FeatureHost.events }
        FeatureHost.waitFor { runBlocking { history.getRecordCountForAdType(1) } == impsBefore + 1 }
        assertEquals(todayBefore + 1, runBlocking { history.getImpsCountLastNDays(1, dayStart, dayEnd) })

        admon.onAction("""{"action":"onPuzzleClear","puzzleType":"daily","puzzleTime":40,"puzzleNum":12}""")
        FeatureHost.waitFor { runBlocking { history.getPuzzleClearDetailsLastNDays(dayStart, dayEnd, "daily") }.first >= 1 }
        val (count, time) = runBlocking { history.getPuzzleClearDetailsLastNDays(dayStart, dayEnd, "daily") }
        assertTrue("$count puzzles in $time s", time >= 40)
    }
}
