package `in`.mellavo.admon.feature

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * Game-economy data. The no-ads pricing packs reach the game in the session data of
 * onInitialized (sorted by position), and the no-ads purchase the game reports makes the player a
 * payer and a no-ads buyer in the history (screen-transition ads off).
 */
@RunWith(RobolectricTestRunner::class)
class GameEconomyJobTest {
    @Test
    fun noAdsPacksReachTheGameAndThePurchaseIsRecorded() {
        val admon = FeatureHost.start {
            flags["featureNoAdsPricingEnabled"] = true
            variants["admon_no_ads_pricing"] = 2
            // Two packs given out of order: position 2 (30 days, 100 coins, 1.99) and position 1.
            runtimes["admon_no_ads_pricing_set_2"] = "2_1:30_7:100_50:1.99_0.99:1"
        }
        val session = Json.parseToJsonElement(FeatureHost.events.first { it.startsWith("onInitialized:") }.substringAfter(":")).jsonObject
        val packs = session["noAdsPricing"]!!.jsonObject
        fun list(key: String) = packs[key]!!.jsonArray.map { it.toString() }
        assertEquals(listOf("1", "2"), list("napp"))
        assertEquals(listOf("7", "30"), list("napd"))
        assertEquals(listOf("50", "100"), list("napc"))
        assertEquals(listOf("0.99", "1.99"), list("nappr"))

        val history = admon.featureController.historicalClient
        assertFalse(history.userNoAdsStatus)
        admon.onAction("""{"action":"onPurchase","price":1.99,"isSubscription":false,"isNoAds":true}""")
        // The history first, the session's payer status after it.
        FeatureHost.waitFor { history.userNoAdsStatus && admon.applicationData.payerStatus }
        assertTrue(history.userPayerStatus)
        // With screen-transition ads off, the new payer status reaches no feature left uninitialised.
        FeatureHost.settle()
        assertTrue(ShadowLog.getLogsForTag("Admon").none { "onAction" in it.msg })
    }
}
