package `in`.mellavo.admon.feature

import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The local store and the history. The requests of the ads the mediation loads, an interstitial
 * the game shows (its impression and day rows, its revenue) and the puzzles it clears land in the
 * history (SQLDelight database over DataBaseHelper), and the queries the gates ask answer with them.
 */
@RunWith(RobolectricTestRunner::class)
class HistoryJobTest {
    @Test
    fun requestsImpressionsRevenueAndPuzzleClearsAreRecordedAndQueried() {
        val admon = FeatureHost.start(before = { FeatureHost.saveMediationConfig() })
        val history = admon.featureController.historicalClient
        assertTrue(history.isInitialized)
        // The decision the start stored in the settings store.
        assertEquals("0", DataBaseHelper.getFromSettings("multi_mediation_flag"))
        val dayStart = MediationUtil.getCurrentTimestamp() - 86_400
        val dayEnd = MediationUtil.getCurrentTimestamp() + 86_400
        fun records() = runBlocking { history.getRecordCountForAdType(1) }
        fun todaysImps() = runBlocking { history.getImpsCountLastNDays(1, dayStart, dayEnd) }
        fun clears() = runBlocking { history.getPuzzleClearDetailsLastNDays(dayStart, dayEnd, "main") }
        fun puzzleClear(time: Int) = admon.onAction("""{"action":"onPuzzleClear","puzzleType":"main","puzzleTime":$time,"puzzleNum":12}""")

        FeatureHost.waitFor { admon.mediation.isInterstitialAvailable(false) }
        // The ad unit's day row counts its requests and loads.
        val row = { DataBaseHelper.instance.database.aggregatedAdUnitDataQueries.getData("INTERSTITIAL", MediationUtil.localMidnightTimestamp).executeAsOneOrNull() }
        FeatureHost.waitFor { row()?.loadCount == 1L }
        assertEquals(1L, row()!!.requestCount)
        puzzleClear(40)
        FeatureHost.waitFor { clears().first == 1L }
        assertEquals(40L, clears().second)
        // The puzzle number is set after the row is written.
        FeatureHost.waitFor { history.puzzleNumber == 12 }

        val recordsBefore = records()
        val todayBefore = todaysImps()
        assertTrue(admon.mediation.showInterstitial())
        FeatureHost.waitFor { "onInterstitialAdHidden" in FeatureHost.events }
        // The impression row is written first, the day row after it: wait for both.
        FeatureHost.waitFor { records() == recordsBefore + 1 && todaysImps() == todayBefore + 1 }
        // The stand-in's own network pays 0.
        assertEquals(1 to 0.0, runBlocking { history.getImpsRevenueSumForAdType(1, 1) })
        // P2E's query: the clear before the interstitial saw it, the next one has not.
        FeatureHost.waitFor { history.getNumPuzzlesClearedTillLastIT(listOf("main")) == 0 }
        puzzleClear(20)
        FeatureHost.waitFor { clears().first == 2L }
        assertEquals(60L, clears().second)
        assertEquals(1, history.getNumPuzzlesClearedTillLastIT(listOf("main")))
    }

    @Test
    fun revenueQueriesAndCacheFollowTheImpressionsFilters() {
        val admon = FeatureHost.start(before = { FeatureHost.saveMediationConfig() })
        val history = admon.featureController.historicalClient
        FeatureHost.waitFor { admon.mediation.isInterstitialAvailable(false) }
        val it = admon.mediation.getAdUnitForName("INTERSTITIAL")!!
        runBlocking { history.initializeRevenueCache(1, 2, -1, -1) }
        // Impressions as the ad sources report them: MAX (source 1) and a second source (2).
        val controller = admon.featureController
        // An impression row is one per ad type and second: the impressions come a second apart.
        for ((n, impression) in listOf(0.004 to 1, 0.002 to 2, 0.001 to 1).withIndex()) {
            val second = MediationUtil.getCurrentTimestamp()
            FeatureHost.waitFor { MediationUtil.getCurrentTimestamp() > second }
            controller.onImpressionReceived(it, impression.first, impression.second, 1.0)
            FeatureHost.waitFor { runBlocking { history.getImpsRevenueSumForAdType(1, 5) }.first == n + 1 }
        }

        runBlocking {
            assertEquals(0.007, history.getImpsRevenueSumForAdType(1, 5).second, 1e-9)
            // The latest two, newest first; by source.
            assertEquals(listOf(0.001, 0.002), history.getRevenueLatestNImps(1, 2))
            assertEquals(listOf(0.001, 0.004), history.getRevenueLatestNImps(1, 5, -1, 1))
            assertEquals(0.0015, history.getAverageRevenueOfLastNImpressions(1, 2), 1e-9)
            // Other ad types are apart.
            assertEquals(0, history.getImpsRevenueSumForAdType(3, 5).first)
        }
        // The cache keeps the latest two of its filter.
        assertEquals(listOf(0.001, 0.002), history.getRevenueCache(1, -1, -1, 2))
    }

    @Test
    fun trimmingOneKeysOldestImpressionKeepsOtherKeysRowsOfThatSecond() {
        FeatureHost.start(before = { FeatureHost.saveMediationConfig() })
        val queries = DataBaseHelper.instance.database.impressionLevelDataQueries
        // An interstitial (type 1) and a rewarded (type 3) impression in the same second.
        queries.insert(1, 97, 1, 0.001, 1_000L, 1.0)
        queries.insert(3, 97, 1, 0.002, 1_000L, 1.0)
        queries.checkImpressionLimit(1, 97, 1)
        assertEquals(0L, queries.getRecordCount(1, 97, 1).executeAsOne())
        assertEquals(1L, queries.getRecordCount(3, 97, 1).executeAsOne())
    }
}
