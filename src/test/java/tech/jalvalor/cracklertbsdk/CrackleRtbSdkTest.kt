package tech.jalvalor.cracklertbsdk

import android.app.Activity
import android.view.View
import app.video.omid.VastParser
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.core_sdk.RtbBackendStandIn
import tech.jalvalor.core_sdk.RtbHost
import tech.jalvalor.core_sdk.RtbHost.waitFor
import tech.jalvalor.core_sdk.RtbHost.waitUntil
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbRewardedAd
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.data.CrackleReward
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbRewardedAdListener
import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo

/** The RTB sub-SDK against the stand-in bid server: bid requests, VAST video, and their errors. */
@RunWith(RobolectricTestRunner::class)
class CrackleRtbSdkTest {
    private lateinit var backend: RtbBackendStandIn
    private lateinit var activity: Activity

    @Before
    fun start() {
        backend = RtbHost.start()
        activity = RtbHost.activity()
        CrackleRtbSdk.pubId = "publisher-1"
        CrackleRtbSdk.init(activity) { RtbHost.log("rtb initialized") }
        waitFor("rtb initialized")
    }

    private fun listener(name: String) = object : CrackleRtbRewardedAdListener {
        override fun onAdLoadSucceeded(adData: AdDataFullScreen) = RtbHost.log("$name loaded ${adData.cpm}")
        override fun onAdLoadFailed(error: AdError) = RtbHost.log("$name failed ${error.code}")
        override fun onAdDisplayed() = RtbHost.log("$name displayed")
        override fun onAdFailedToDisplay(errMsg: String) = RtbHost.log("$name failed to display: $errMsg")
        override fun onAdClicked() = RtbHost.log("$name clicked")
        override fun onAdImpression() = RtbHost.log("$name impression")
        override fun onAdDismissed() = RtbHost.log("$name dismissed")
        override fun onUserRewarded(rwd: CrackleReward) = RtbHost.log("$name rewarded ${rwd.amount}")
    }

    @Test
    fun `R13 a bid request carries the unit, floor, app and device, and the bid's price comes back`() {
        val ad = CrackleRtbInterstitialAd("rtb_html_unit").apply { setListener(listener("html")) }
        ad.load(activity, 0.4, 1000)
        waitFor("html loaded 0.65")
        val request = JSONObject(backend.requests.last { it.first == "/rtb/v1/bid/2" }.second)
        assertEquals("rtb_html_unit", request.getJSONObject("imp").getString("tagid"))
        assertEquals(0.4, request.getJSONObject("imp").getDouble("bidfloor"), 0.0)
        assertEquals(activity.packageName, request.getJSONObject("app").getString("bundle"))
        val device = request.getJSONObject("device")
        assertTrue(device.getString("ifa").isNotEmpty())
        assertTrue(device.getJSONObject("de").getString("timeZone").isNotEmpty())
    }

    @Test
    fun `R13 a rewarded video plays to its end card, rewards the user and fires its trackers`() {
        val ad = CrackleRtbRewardedAd("rtb_video_unit").apply { setListener(listener("video")) }
        ad.load(activity, 0.4, 1000)
        waitFor("video loaded")
        ad.show(activity)
        waitUntil("player") { shadowOf(activity).peekNextStartedActivity() != null }
        val player = Robolectric.buildActivity(ShowFullScreenVideo::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        player.trackImpression(); player.trackStart(30.0); player.trackFirstQuartile(); player.trackMidPoint()
        player.trackThirdQuartile(); player.trackCompleteVideo(); player.handleClickSkip()
        waitUntil("end card") { player.findViewById<View>(R.id.endCardImage).isShown }
        player.findViewById<View>(R.id.endCardImage).performClick()
        waitFor("video dismissed")
        assertTrue(RtbHost.events.contains("video rewarded 1"))
        val hit = { event: String -> backend.paths().contains("/track/vast/$event") }
        waitUntil("trackers") { listOf("firstQuartile", "midpoint", "thirdQuartile", "complete", "endCardView", "closeLinear").all(hit) }
        assertTrue(!hit("skip"))
    }

    @Test
    fun `VAST without a media file fails the load with 401 and fires its error tracker`() {
        val ad = CrackleRtbInterstitialAd().apply { setListener(listener("empty")) }
        ad.load(activity, """<VAST version="4.0"><Ad id="1"><InLine><Error>${backend.url}/track/vast/error?code=[ERRORCODE]</Error>
            <Creatives><Creative><Linear><Duration>00:00:10</Duration><MediaFiles></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>""")
        waitFor("empty failed 401")
        waitUntil("error tracker") { backend.requests.any { it.first == "/track/vast/error" } }
    }

    @Test
    fun `unreadable VAST fails the load`() {
        val ad = CrackleRtbInterstitialAd().apply { setListener(listener("broken")) }
        ad.load(activity, "<VAST version=\"4.0\"><Ad><InLine><Creatives>")
        waitFor("broken failed 401")
    }

    @Test
    fun `a wrapper is followed to its ad, whose trackers join the wrapper's`() {
        val wrapper = """<VAST version="4.0"><Ad id="w"><Wrapper><VASTAdTagURI>${backend.url}/vast/inline</VASTAdTagURI>
            <Impression>${backend.url}/track/wrapper/impression</Impression>
            <Creatives><Creative><Linear><TrackingEvents><Tracking event="start">${backend.url}/track/wrapper/start</Tracking></TrackingEvents></Linear></Creative></Creatives>
            </Wrapper></Ad></VAST>"""
        val ad = runBlocking { VastParser(wrapper, 30).fetchWrapper() }!!
        assertEquals("${backend.url}/media/video.mp4", ad.creative!!.mediaFiles!!.single().url)
        assertEquals(5, ad.creative!!.skipOffsetSeconds)
        assertTrue(ad.creative!!.trackingEvents!!.getValue("start").contains("${backend.url}/track/wrapper/start"))
        assertTrue(ad.impressionUrls.contains("${backend.url}/track/wrapper/impression"))
    }

    @Test
    fun `a skip offset given as a share of the duration is that share of it`() {
        val vast = """<VAST><Ad><InLine><Creatives><Creative><Linear skipoffset="50%"><Duration>00:00:30</Duration>
            <MediaFiles><MediaFile type="video/mp4">http://localhost/v.mp4</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>"""
        assertEquals(15, runBlocking { VastParser(vast, 30).fetchWrapper() }!!.creative!!.skipOffsetSeconds)
    }

    @Test
    fun `no bid is no fill`() {
        val ad = CrackleRtbInterstitialAd("nofill_unit").apply { setListener(listener("nofill")) }
        ad.load(activity, 0.4, 1000)
        waitFor("nofill failed 3")
    }

    @Test
    fun `an ad shown after it expired fails to display`() {
        val ad = CrackleRtbInterstitialAd().apply { setListener(listener("late")) }
        ad.load(activity, "<div>ad</div>")
        waitFor("late loaded")
        ad.expirySeconds = 0
        ad.show(activity)
        waitFor("late failed to display: Ad Expired Error")
    }
}
