package `in`.mellavo.admon.feature

import android.app.ActivityManager
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Interstitial extras and full-screen caching. Ad surfacing for interstitials gives the game its
 * start puzzle, buckets, frequency and cooldown in the session data. Rewarded caching v3 keeps the
 * config's rewarded units loaded side by side (as many as the device's bucket allows), shows one to
 * the game and loads it again.
 */
@RunWith(RobolectricTestRunner::class)
class FullScreenCachingJobTest {
    @Test
    fun interstitialSurfacingValuesReachTheGame() {
        FeatureHost.start {
            flags["featureAdSurfacingInterstitialEnabled"] = true
            variants["admon_inter_surfacing"] = 2
            runtimes["interstitial_surfacing_var1"] = "3:0_5:2:60"
            runtimes["interstitial_surfacing_var2"] = "5:0_10:3:90"
        }
        val session = Json.parseToJsonElement(FeatureHost.events.first { it.startsWith("onInitialized:") }.substringAfter(":")).jsonObject
        assertEquals("""{"itsp":5,"itpb":"0_10","itf":"3","itcd":"90"}""", session["asi"].toString())
    }

    @Test
    fun rewardedUnitsStayLoadedSideBySide() {
        val units = listOf(FeatureHost.unit("c1"), FeatureHost.unit("c2"), FeatureHost.unit("c3"))
        val admon = FeatureHost.start(before = {
            FeatureHost.saveMediationConfig(video = units)
            // A second unit waits for 500 MB free.
            shadowOf(FeatureHost.activity.getSystemService(ActivityManager::class.java)).setMemoryInfo(
                ActivityManager.MemoryInfo().apply { availMem = 2048L * 1024 * 1024; totalMem = 4096L * 1024 * 1024 }
            )
        }) {
            flags["featureRVCachingV3Enabled"] = true
            // Video variant 0 from day 0, any memory, no dynamic floors; one memory bucket of 2 units.
            val adType = "0:0_0:-1:0_1_2:25:0:0_0@0_0@0_0:100_100@100_100@100_100:5_5_5:0_0:0:3600:15_60:0.8:-1:2::1_1_1:1.0"
            // Variant 0: up to 2 rewarded units shown, rewarded units reload one at a time.
            val placement = "0:RV_2_2:RV:1"
            for (set in 1..3) {
                runtimes["admon_rv_ad_type_set$set"] = adType
                runtimes["admon_rv_game_placement_set$set"] = placement
            }
        }
        val caching = admon.mediation.singleMediationDecisionMaker!!.maxController!!.maxFeatureControllerInstance
            .maxRewardedVideoFeatureController.rvCachingV3
        assertTrue(caching.isFeatureEnabled)
        assertEquals(2, caching.maxAdUnitsForSession)
        // This session's units (the platform keeps earlier sessions' units in the JVM).
        fun loaded() = caching.nameToAdUnitMap.values.filter { it.adUnitId in units && it.loaded }.map { it.adUnitId }
        FeatureHost.waitFor { loaded().size == 2 }
        assertEquals(units.take(2).toSet(), loaded().toSet())

        assertTrue(admon.mediation.showRewardedVideo(""))
        FeatureHost.waitFor { FeatureHost.events.any { it.startsWith("onRewardedVideoAdHidden:") } }
        FeatureHost.waitFor { loaded().size == 2 }
    }
}
