package `in`.mellavo.admon.feature

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Rewarded extras. RV after reward: the session data carries the bonus meter; each rewarded video
 * the game shows tells it which popup to show after the reward: the meter first, then (the meter spent
 * on a watch from it, and its puzzle gap not run out) the watch button only. Mystery box: rewarded
 * videos the game shows from the box count towards its goal, and the game gets the progress with each.
 * RV cooldown for payers: a payer's extra rewarded-video caps come from the days since the purchase and
 * the payer score the admon service answers. RV ladder: a video the game shows from the ladder
 * completes its active step, and the next session gives the game the ladder where it stands.
 */
@RunWith(RobolectricTestRunner::class)
class RewardedExtrasJobTest {
    private fun afterReward(index: Int) =
        Json.parseToJsonElement(FeatureHost.events.filter { it.startsWith("rvAfterRewardData:") }[index].substringAfter(":")).jsonObject

    @Test
    fun meterPopupThenWatchButton() {
        val admon = FeatureHost.start(before = { FeatureHost.saveMediationConfig() }) {
            flags["featureRVAfterReward"] = true
            variants["admon_w2e_multi_bonus"] = 1
            // Multipliers 1.5/2/3, meter and watch button for everyone from day 0, 2 meter grants a
            // day, a 1-puzzle gap between meters, meter UI 1, watch button UI 1.
            val matrix = "1.5_2_3:1.0:3:0:1:1:0:1_1:0:1_1:7:100:2:1:1:0:1_1:1"
            runtimes["aw2e_multi_bonus_var1"] = matrix
            runtimes["aw2e_multi_bonus_var2"] = matrix
        }
        val session = Json.parseToJsonElement(FeatureHost.events.first { it.startsWith("onInitialized:") }.substringAfter(":")).jsonObject
        assertTrue(session.toString(), session.containsKey("rvAfterReward"))

        FeatureHost.waitFor { admon.mediation.isRewardedVideoAvailable(false) }
        assertTrue(admon.mediation.showRewardedVideo(""))
        FeatureHost.waitFor { FeatureHost.events.any { it.startsWith("onRewardedVideoAdHidden") } }
        assertEquals(true, afterReward(0)["rvAfterPopup"]!!.jsonPrimitive.content.toBoolean())
        assertEquals(1, afterReward(0)["rvAfterPopupType"]!!.jsonPrimitive.int)
        // The player watches the bonus video from the meter popup.
        admon.onAction("""{"action":"onPopupDismissed","popup":"rvAfterReward","dismissAction":"w2e_trigger"}""")
        // The dismissal is handled in the background: the next video only after it has counted.
        FeatureHost.waitFor { admon.mediation.mediationData.numW2eDoneFromPopupForDay == 1 }

        FeatureHost.waitFor { admon.mediation.isRewardedVideoAvailable(false) }
        assertTrue(admon.mediation.showRewardedVideo(""))
        FeatureHost.waitFor { FeatureHost.events.count { it.startsWith("rvAfterRewardData:") } == 2 }
        assertEquals(3, afterReward(1)["rvAfterPopupType"]!!.jsonPrimitive.int)
        assertEquals(1, admon.mediation.mediationData.numW2eDoneFromPopupForDay)
    }

    @Test
    fun mysteryBoxCountsItsVideosToTheGoal() {
        val admon = FeatureHost.start(before = { FeatureHost.saveMediationConfig() }) {
            flags["featureMysteryBoxEnabled"] = true
            variants["admon_w2e_mystery_box"] = 1
            // From day 0, one bucket: 2 videos to open the box, 3 hints, 2 boxes a day, 6 h cooldown.
            runtimes["admon_w2e_mystery_box_var1_non_payer"] = "0:-1:-1:2:3:-1:0.0:1:2:360:1:1:-1:1:2:180"
        }
        FeatureHost.waitFor { FeatureHost.events.any { it.startsWith("onMysteryBoxSessionUpdated:") } }
        fun watchFromTheBox(): String {
            val before = FeatureHost.events.count { it.startsWith("onRewardedVideoAdHidden") }
            FeatureHost.waitFor { admon.mediation.isRewardedVideoAvailable(false) }
            assertTrue(admon.mediation.showRewardedVideo("""{"source":"mystery_box"}"""))
            FeatureHost.waitFor { FeatureHost.events.count { it.startsWith("onRewardedVideoAdHidden") } > before }
            val featureData = FeatureHost.events.last { it.startsWith("onRewardedVideoAdHidden") }.substringAfter(":").substringAfter(":")
            return Json.parseToJsonElement(featureData).jsonObject["mystery_box"]!!.jsonPrimitive.content
        }
        assertEquals("1:2:0", watchFromTheBox())
        assertEquals("2:2:1", watchFromTheBox())
    }

    @Test
    fun payerGetsRewardedCapsFromTheServiceScore() {
        val now = System.currentTimeMillis() / 1000
        startPayerCooldown(now, before = {
            // The admon service's payer score for this player: 0.5, updated now.
            FeatureHost.answers["/admon/rest"] = 200 to
                """{"c":"payerScore","a":"get","s":true,"d":{"m":"{\"id\":\"p1\",\"sc\":0.5,\"lu\":$now}"}}"""
        })
        // Bucket 14-30 days: base cap 2, score 0.5 under the 0.7 threshold gives the model's cap 3.
        val data = payerCooldownData()
        assertEquals(3, data["incrementCapsUsed"]!!.jsonPrimitive.int)
        assertEquals(2, data["additionalCapsUsed"]!!.jsonPrimitive.int)
        assertEquals(10, data["additionalRewardUsed"]!!.jsonPrimitive.int)
        assertTrue(FeatureHost.requests.toString(), FeatureHost.requests.any { it.contains("/admon/rest") })
    }

    @Test
    fun payerGetsTheBaseCapsWhenTheScoreReplyIsNoJson() {
        startPayerCooldown(System.currentTimeMillis() / 1000, before = {
            // The admon service answers with an error page instead of the score.
            FeatureHost.answers["/admon/rest"] = 200 to "<html>Service unavailable</html>"
        })
        // Treated as a failed download: no score, so bucket 14-30 days keeps its base cap 2.
        val data = payerCooldownData()
        assertEquals(2, data["incrementCapsUsed"]!!.jsonPrimitive.int)
    }

    @Test
    fun ladderStepAdvancesWithItsVideo() {
        fun session(fresh: Boolean) = FeatureHost.start(before = { FeatureHost.saveMediationConfig() }, fresh = fresh) {
            flags["featureRvLadderEnabled"] = true
            variants["admon_w2e_ladder"] = 1
            // From day 0, no day excluded, 3 steps (hints 10, coins 20, hints 30), no free reward,
            // 2 ladders a day 30 min apart.
            runtimes["admon_w2e_ladder_var1_non_payer"] = "0:1_3:-1:7:0:3:-1^0:0:1^2^1:10^20^30:1:0:2@30:0"
        }
        fun ladder(): JsonObject {
            FeatureHost.waitFor { FeatureHost.events.any { it.startsWith("onW2eLadderSessionUpdated:") } }
            return Json.parseToJsonElement(FeatureHost.events.last { it.startsWith("onW2eLadderSessionUpdated:") }.substringAfter(":")).jsonObject
        }
        fun active(ladder: JsonObject) = ladder["steps"]!!.jsonArray.indexOfFirst { it.jsonObject["isActive"]!!.jsonPrimitive.boolean }
        val admon = session(fresh = true)
        assertEquals(3, ladder()["stepsTotal"]!!.jsonPrimitive.int)
        assertEquals(0, ladder()["stepsCompleted"]!!.jsonPrimitive.int)
        assertEquals(0, active(ladder()))

        FeatureHost.waitFor { admon.mediation.isRewardedVideoAvailable(false) }
        assertTrue(admon.mediation.showRewardedVideo("""{"source":"w2e_ladder"}"""))
        FeatureHost.waitFor { FeatureHost.config.counters("ad_tracking_max").any { it.startsWith("ad_tracking_max|rv_ladder|rv_claim|1@3|1@10|") } }

        session(fresh = false)
        assertEquals(1, ladder()["stepsCompleted"]!!.jsonPrimitive.int)
        assertEquals(1, active(ladder()))
    }

    /** Starts a payer whose purchase was 20 days ago, with the payer RV cool-down on. */
    private fun startPayerCooldown(now: Long, before: () -> Unit) = FeatureHost.start(before = before) {
        purchaseTime = now - 20 * 86_400
        flags["featureRVCoolDownPayersEnabled"] = true
        variants["admon_payer_rv_cooldown"] = 1
        // From day 0, payer score model on, additional caps on; purchase-day buckets 0/7/14/30/...
        val matrix = "0:1:1:0_7_14_30_45_60_120:0_0_2_2_2_2_2:1_2_3_4_5_6_7:0.9_0.8_0.7_0.6_0.5_0.4_0.3:0_0_2_2_2_2_2:5_5_10_10_10_10_10:0.1"
        runtimes["admon_payer_rv_cooldown_var1"] = matrix
        runtimes["admon_payer_rv_cooldown_var2"] = matrix
    }

    /** The cool-down data the feature sent to the game. */
    private fun payerCooldownData(): JsonObject {
        FeatureHost.waitFor { FeatureHost.events.any { it.startsWith("rvCoolDownPayersData:") } }
        return Json.parseToJsonElement(FeatureHost.events.first { it.startsWith("rvCoolDownPayersData:") }.substringAfter(":")).jsonObject
    }
}
