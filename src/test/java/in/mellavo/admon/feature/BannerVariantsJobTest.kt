package `in`.mellavo.admon.feature

import android.view.ViewGroup
import com.applovin.mediation.ads.MaxAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Banner variants. On a tablet in the double-banners runtime, the config's "tb" user type gives
 * two banners, both shown over the game; the request tracking fraction 1 tracks every banner request.
 */
@RunWith(RobolectricTestRunner::class)
class BannerVariantsJobTest {
    @Test
    fun tabletShowsTwoBannersAndTracksTheirRequests() {
        val admon = FeatureHost.start(before = {
            FeatureHost.saveMediationConfig(
                bannerUnit = """{"order":"tb","d":["${FeatureHost.unit("b1")}"],"tb":["${FeatureHost.unit("b1")}","${FeatureHost.unit("b2")}"]}"""
            )
        }) {
            tablet = true
            flags["featureDoubleBannersEnabled"] = true
            // Banner variant 0, from day 0 for payers and non-payers, no extra refresh or reload.
            runtimes["admon_2_banner_on_tablets_set1"] = "0:0_0:0@0"
            runtimes["admon_2_banner_on_tablets_set2"] = "0:0_0:0@0"
            runtimes["admon_banner_request_tracking_fraction"] = "1"
        }
        assertEquals("tb", admon.mediation.mediationData.userConfig.bannerUserType)
        assertTrue(admon.featureController.bannerRequestTrackingFraction.shouldFireTracking())
        assertTrue(admon.mediation.showBanner())
        val content = FeatureHost.activity.findViewById<ViewGroup>(android.R.id.content)
        fun banners() = (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<MaxAdView>()
        FeatureHost.waitFor { banners().size == 2 }
        val requests = FeatureHost.config.counters("ad_tracking_max").filter { it.startsWith("ad_tracking_max|banner|request|") }
        assertEquals(setOf(FeatureHost.unit("b1"), FeatureHost.unit("b2")), requests.map { it.split("|")[6].substringBefore("@") }.toSet())
    }
}
