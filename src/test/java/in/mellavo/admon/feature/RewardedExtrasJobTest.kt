package `in`.mellavo.admon.feature

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * F7: RV after reward. The session data carries the bonus meter; each rewarded video the game shows
 * tells it which popup to show after the reward: the meter first, then (the meter spent on a watch
 * from it, and its puzzle gap not run out) the watch button only.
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
        FeatureHost.settle()

        FeatureHost.waitFor { admon.mediation.isRewardedVideoAvailable(false) }
        assertTrue(admon.mediation.showRewardedVideo(""))
        FeatureHost.waitFor { FeatureHost.events.count { it.startsWith("rvAfterRewardData:") } == 2 }
        assertEquals(3, afterReward(1)["rvAfterPopupType"]!!.jsonPrimitive.int)
        assertEquals(1, admon.mediation.mediationData.numW2eDoneFromPopupForDay)
    }
}
