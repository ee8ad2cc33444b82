/*
 * Tests the RTB sub-SDK in Robolectric against the shared backend: bid requests, no fill, expiry,
 * VAST parsing and wrappers, and the full-screen, banner, MREC and native formats with their
 * trackers. Before each test, start reuses RtbHost's one-time setup, which clears the event log.
 * It also records how many backend requests came earlier and inits the sub-SDK again. Listeners
 * log callbacks as strings that carry a cpm, size or error code, so waiting on an exact prefix
 * checks that value too. Activities that a show starts are built from the next started intent, and
 * their pages and players are driven by hand.
 */
package tech.jalvalor.cracklertbsdk

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import app.video.omid.VastParser
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbBannerView
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbNative
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbRewardedAd
import tech.jalvalor.cracklertbsdk.data.AdData
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.data.AdDataNative
import tech.jalvalor.cracklertbsdk.data.CrackleReward
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbBannerViewListener
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbNativeListener
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbRewardedAdListener
import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo

/** The RTB sub-SDK against the stand-in bid server: bid requests, VAST video, and their errors. */
@RunWith(RobolectricTestRunner::class)
class CrackleRtbSdkTest {
    private lateinit var backend: RtbBackendStandIn
    private lateinit var activity: Activity
    /**
     * The size of backend.requests when this test began. paths drops that many, so tracker checks
     * ignore earlier tests' calls.
     */
    private var seen = 0

    /** The paths the backend was asked for since this test began (the backend serves all tests). */
    private fun paths() = backend.paths().drop(seen)

    @Before
    fun start() {
        // RtbHost.start clears the shared events, so waits in this test never match an earlier
        // test's callbacks; the core SDK is initialized only once per JVM.
        backend = RtbHost.start()
        seen = backend.requests.size
        activity = RtbHost.activity()
        CrackleRtbSdk.pubId = "publisher-1"
        // The sub-SDK is inited again before every test under publisher-1, and each test waits for
        // that before any load.
        CrackleRtbSdk.init(activity) { RtbHost.log("rtb initialized") }
        waitFor("rtb initialized")
    }

    /**
     * A load logs the cpm, so 'html loaded 0.65' matches only a bid at 0.65. A failure logs the
     * error code, as in 'empty failed 401', and a reward logs its amount.
     */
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

    /**
     * Waits for the intent that the show started, consumes it and builds the requested type from
     * it. Tests that need the ActivityController build the activity inline instead.
     */
    private fun <T : Activity> started(type: Class<T>): T {
        waitUntil("${type.simpleName}") { shadowOf(activity).peekNextStartedActivity() != null }
        return Robolectric.buildActivity(type, shadowOf(activity).nextStartedActivity).setup().get()
    }

    private fun bannerListener(name: String) = object : CrackleRtbBannerViewListener {
        override fun onAdLoadSucceeded(data: AdData) = RtbHost.log("$name loaded ${data.width}x${data.height}")
        override fun onAdLoadFailed(error: AdError) = RtbHost.log("$name failed ${error.code}")
        override fun onAdImpression() = RtbHost.log("$name impression")
        override fun onAdDisplayed() = RtbHost.log("$name displayed")
        override fun onAdFailedToDisplay() = RtbHost.log("$name failed to display")
        override fun onAdClicked() = RtbHost.log("$name clicked")
    }

    /**
     * loaded runs before the log is written, so anything it captures is set by the time waitFor
     * sees the loaded event; the other callbacks log nothing.
     */
    private fun nativeListener(name: String, loaded: (AdDataNative) -> Unit = {}) = object : CrackleRtbNativeListener {
        override fun onAdLoadSucceeded(adData: AdDataNative) = loaded(adData).also { RtbHost.log("$name loaded") }
        override fun onAdLoadFailed(error: AdError) = RtbHost.log("$name failed ${error.code}")
        override fun onAdImpression() {}
        override fun onAdDisplayed() {}
        override fun onAdFailedToDisplay() {}
        override fun onAdClicked() {}
    }

    /** A banner view of [unit] at [size] in the app's layout, loaded and shown; its ad view. */
    private fun banner(unit: String, size: AdSize): View {
        val banner = CrackleRtbBannerView(activity)
        // The banner is the only view in a new content FrameLayout, which replaces whatever the
        // activity showed.
        activity.setContentView(FrameLayout(activity).apply { addView(banner) })
        banner.setAdUnit(unit)
        banner.setAdSizes(listOf(size))
        banner.setListener(bannerListener(unit))
        banner.loadAndShowAd(1000)
        waitFor("$unit loaded")
        // Once the load is logged, the ad view is the banner's first child; callers cast it to the
        // type the unit serves.
        return banner.getChildAt(0)
    }

    @Test
    fun `a bid request carries the unit, floor, app and device, and the bid's price comes back`() {
        val ad = CrackleRtbInterstitialAd("rtb_html_unit").apply { setListener(listener("html")) }
        ad.load(activity, 0.4, 1000)
        // The event must carry a cpm of 0.65, the price the backend bids for this unit, above the
        // 0.4 floor sent with the load.
        waitFor("html loaded 0.65")
        // requests holds path and body pairs; the body of the last request to the bid endpoint is
        // parsed as JSON.
        val request = JSONObject(backend.requests.last { it.first == "/rtb/v1/bid/2" }.second)
        assertEquals("rtb_html_unit", request.getJSONObject("imp").getString("tagid"))
        assertEquals(0.4, request.getJSONObject("imp").getDouble("bidfloor"), 0.0)
        assertEquals(activity.packageName, request.getJSONObject("app").getString("bundle"))
        val device = request.getJSONObject("device")
        // Only presence is checked for the advertising id and the time zone.
        assertTrue(device.getString("ifa").isNotEmpty())
        assertTrue(device.getJSONObject("de").getString("timeZone").isNotEmpty())
    }

    @Test
    fun `a rewarded video plays to its end card, rewards the user and fires its trackers`() {
        val ad = CrackleRtbRewardedAd("rtb_video_unit").apply { setListener(listener("video")) }
        ad.load(activity, 0.4, 1000)
        waitFor("video loaded")
        ad.show(activity)
        waitUntil("player") { shadowOf(activity).peekNextStartedActivity() != null }
        val player = Robolectric.buildActivity(ShowFullScreenVideo::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // Every tracking call through completion, then the skip and the end-card click.
        player.trackImpression(); player.trackStart(30.0); player.trackFirstQuartile(); player.trackMidPoint()
        player.trackThirdQuartile(); player.trackCompleteVideo(); player.handleClickSkip()
        waitUntil("end card") { player.findViewById<View>(R.id.endCardImage).isShown }
        player.findViewById<View>(R.id.endCardImage).performClick()
        waitFor("video dismissed")
        // An exact match: the reward amount must be 1.
        assertTrue(RtbHost.events.contains("video rewarded 1"))
        // hit compares whole paths requested since this test began.
        val hit = { event: String -> paths().contains("/track/vast/$event") }
        // Trackers may arrive after the dismissal, so they are polled; all six must be hit.
        waitUntil("trackers") { listOf("firstQuartile", "midpoint", "thirdQuartile", "complete", "endCardView", "closeLinear").all(hit) }
        // Here the skip comes after completion, and no skip tracker may fire for it.
        assertTrue(!hit("skip"))
    }

    @Test
    fun `VAST without a media file fails the load with 401 and fires its error tracker`() {
        val ad = CrackleRtbInterstitialAd().apply { setListener(listener("empty")) }
        // The two-argument load takes the markup itself. This VAST has a duration but an empty
        // MediaFiles, and must fail with 401. Its Error URL holds the [ERRORCODE] macro, and the
        // check below matches only the path.
        ad.load(activity, """<VAST version="4.0"><Ad id="1"><InLine><Error>${backend.url}/track/vast/error?code=[ERRORCODE]</Error>
            <Creatives><Creative><Linear><Duration>00:00:10</Duration><MediaFiles></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>""")
        waitFor("empty failed 401")
        waitUntil("error tracker") { backend.requests.any { it.first == "/track/vast/error" } }
    }

    @Test
    fun `unreadable VAST fails the load`() {
        val ad = CrackleRtbInterstitialAd().apply { setListener(listener("broken")) }
        // The markup stops inside Creatives and is not well-formed XML; it fails with the same 401
        // as the ad without media.
        ad.load(activity, "<VAST version=\"4.0\"><Ad><InLine><Creatives>")
        waitFor("broken failed 401")
    }

    @Test
    fun `a wrapper is followed to its ad, whose trackers join the wrapper's`() {
        val wrapper = """<VAST version="4.0"><Ad id="w"><Wrapper><VASTAdTagURI>${backend.url}/vast/inline</VASTAdTagURI>
            <Impression>${backend.url}/track/wrapper/impression</Impression>
            <Creatives><Creative><Linear><TrackingEvents><Tracking event="start">${backend.url}/track/wrapper/start</Tracking></TrackingEvents></Linear></Creative></Creatives>
            </Wrapper></Ad></VAST>"""
        // fetchWrapper is suspending, hence runBlocking. It follows the VASTAdTagURI to the
        // backend's /vast/inline and returns the merged ad; a null result fails through !!.
        val ad = runBlocking { VastParser(wrapper, 30).fetchWrapper() }!!
        // The media file and the skip offset of 5 come from the inline ad. The wrapper's start and
        // impression trackers must be kept alongside the inline ones.
        assertEquals("${backend.url}/media/video.mp4", ad.creative!!.mediaFiles!!.single().url)
        assertEquals(5, ad.creative!!.skipOffsetSeconds)
        assertTrue(ad.creative!!.trackingEvents!!.getValue("start").contains("${backend.url}/track/wrapper/start"))
        assertTrue(ad.impressionUrls.contains("${backend.url}/track/wrapper/impression"))
    }

    @Test
    fun `a skip offset given as a share of the duration is that share of it`() {
        val vast = """<VAST><Ad><InLine><Creatives><Creative><Linear skipoffset="50%"><Duration>00:00:30</Duration>
            <MediaFiles><MediaFile type="video/mp4">http://localhost/v.mp4</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>"""
        // A skipoffset of 50% with a 00:00:30 duration gives 0.5 × 30 = 15 seconds.
        assertEquals(15, runBlocking { VastParser(vast, 30).fetchWrapper() }!!.creative!!.skipOffsetSeconds)
    }

    @Test
    fun `a duration with milliseconds still sets the skip offset`() {
        val vast = """<VAST><Ad><InLine><Creatives><Creative><Linear skipoffset="50%"><Duration>00:00:30.000</Duration>
            <MediaFiles><MediaFile type="video/mp4">http://localhost/v.mp4</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>"""
        // The same 50% of 30 s, with the duration written as 00:00:30.000; the fractional part
        // must not stop the offset from being computed.
        assertEquals(15, runBlocking { VastParser(vast, 30).fetchWrapper() }!!.creative!!.skipOffsetSeconds)
    }

    @Test
    fun `no bid is no fill`() {
        val ad = CrackleRtbInterstitialAd("nofill_unit").apply { setListener(listener("nofill")) }
        ad.load(activity, 0.4, 1000)
        // A unit the backend does not bid on must fail with error code 3 instead of loading.
        waitFor("nofill failed 3")
    }

    @Test
    fun `an ad shown after it expired fails to display`() {
        val ad = CrackleRtbInterstitialAd().apply { setListener(listener("late")) }
        ad.load(activity, "<div>ad</div>")
        waitFor("late loaded")
        // Set after the load, so the ad is already expired when show checks it; the display
        // failure carries the message 'Ad Expired Error'.
        ad.expirySeconds = 0
        ad.show(activity)
        waitFor("late failed to display: Ad Expired Error")
    }

    @Test
    fun `a VAST interstitial plays in its player with an OM session, and a skip fires the skip trackers`() {
        val ad = CrackleRtbInterstitialAd("rtb_video_unit").apply { setListener(listener("vast")) }
        ad.load(activity, 0.4, 1000)
        waitFor("vast loaded")
        ad.show(activity)
        val player = started(ShowFullScreenVideo::class.java)
        val page = player.findViewById<WebView>(R.id.webView)
        // adSession and mediaEvents are asserted right after the page-finished call, which starts
        // the OM session.
        shadowOf(page).webViewClient.onPageFinished(page, null)
        assertNotNull(player.adSession)
        assertNotNull(player.mediaEvents)
        player.trackImpression(); player.trackStart(30.0); player.trackFirstQuartile(); player.trackMidPoint()
        // Skipped after the midpoint: start through midpoint plus skip and closeLinear must fire,
        // while third quartile and complete must not.
        player.handleClickSkip()
        waitUntil("end card") { player.findViewById<View>(R.id.endCardImage).isShown }
        player.findViewById<View>(R.id.endCardImage).performClick()
        waitFor("vast dismissed")
        val hit = { event: String -> paths().contains("/track/vast/$event") }
        waitUntil("trackers") { listOf("start", "firstQuartile", "midpoint", "skip", "closeLinear").all(hit) }
        assertFalse(hit("thirdQuartile") || hit("complete"))
    }

    @Test
    fun `a VAST player fires its resume trackers after a pause, not when it first shows`() {
        val ad = CrackleRtbInterstitialAd("rtb_video_unit").apply { setListener(listener("resume")) }
        ad.load(activity, 0.4, 1000)
        waitFor("resume loaded")
        ad.show(activity)
        waitUntil("player") { shadowOf(activity).peekNextStartedActivity() != null }
        // Calling setup() without get() keeps the ActivityController, so the test can drive pause
        // and resume; setup itself already resumed the activity once.
        val player = Robolectric.buildActivity(ShowFullScreenVideo::class.java, shadowOf(activity).nextStartedActivity).setup()
        player.get().trackStart(30.0)
        val hit = { event: String -> paths().contains("/track/vast/$event") }
        player.pause()
        waitUntil("pause tracker") { hit("pause") }
        // The first resume, run by setup, must not have fired the resume tracker.
        assertFalse(hit("resume"))
        player.resume()
        // Only a resume after a pause fires it.
        waitUntil("resume tracker") { hit("resume") }
    }

    @Test
    fun `an HTML interstitial shows in its page and closes once its countdown ends`() {
        val ad = CrackleRtbInterstitialAd("rtb_html_unit").apply { setListener(listener("html")) }
        ad.load(activity, 0.4, 1000)
        waitFor("html loaded")
        ad.show(activity)
        val page = started(ShowFullScreenStatic::class.java)
        val pageView = page.findViewById<WebView>(R.id.web_view)
        // The page load is finished by hand with the asset base URL, and the displayed event is
        // awaited only after that.
        shadowOf(pageView).webViewClient.onPageFinished(pageView, "file:///android_asset/")
        waitFor("html displayed")
        // enableCloseActivity is called instead of letting the countdown run out.
        page.enableCloseActivity()
        waitUntil("close button") { page.findViewById<View>(R.id.close_button).isShown }
        page.findViewById<View>(R.id.close_button).performClick()
        waitFor("html dismissed")
        // Besides reporting the dismissal, the close click must finish the page's activity.
        assertTrue(page.isFinishing)
    }

    @Test
    fun `an HTML banner loads and shows`() {
        // The cast fails unless the HTML banner's ad view is a WebView.
        val page = banner("rtb_html_banner", AdSize.BANNER) as WebView
        shadowOf(page).webViewClient.onPageFinished(page, null)
        waitFor("rtb_html_banner displayed")
        // The impression tracker is the bid-level path /track/bid/impression, hit after the page
        // has finished.
        waitUntil("impression tracker") { paths().contains("/track/bid/impression") }
    }

    @Test
    fun `an MREC video loads and shows`() {
        // The MREC unit's ad view is a CrackleRtbMrecVideo, and the player page's impression and
        // start calls are made on it directly.
        val mrec = banner("rtb_video_mrec", AdSize.RECTANGLE) as CrackleRtbMrecVideo
        mrec.trackImpression()
        mrec.trackStart(30.0)
        waitFor("rtb_video_mrec displayed")
        // trackStart must reach the backend as the VAST start tracker.
        waitUntil("start tracker") { paths().contains("/track/vast/start") }
    }

    @Test
    fun `a native ad binds the app's views, opens its link on a click and reports the click`() {
        var ad: AdDataNative? = null
        val native = CrackleRtbNative(activity)
        native.setAdUnit("rtb_native")
        native.setListener(object : CrackleRtbNativeListener {
            override fun onAdLoadSucceeded(adData: AdDataNative) = RtbHost.log("native loaded").also { ad = adData }
            override fun onAdLoadFailed(error: AdError) = RtbHost.log("native failed ${error.code}")
            override fun onAdImpression() = RtbHost.log("native impression")
            override fun onAdDisplayed() = RtbHost.log("native displayed")
            override fun onAdFailedToDisplay() = RtbHost.log("native failed to display")
            override fun onAdClicked() = RtbHost.log("native clicked")
        })
        native.loadAd()
        waitFor("native loaded")
        val title = TextView(activity).apply { text = ad!!.title }
        val cta = Button(activity).apply { text = ad!!.cta }
        native.registerTitleView(title)
        native.registerMediaView(ad!!.mediaView!!)
        native.registerCTAView(cta)
        // The title must contain the unit name, which ties it to this unit's bid.
        assertTrue(title.text.contains("rtb_native"))
        val media = ad!!.mediaView as WebView
        // Finishing the media page's load produces the impression.
        shadowOf(media).webViewClient.onPageFinished(media, null)
        waitFor("native impression")
        cta.performClick()
        waitFor("native clicked")
        // The CTA click opens the landing URL in another activity, and that intent's data must be
        // the backend's /landing.
        assertEquals("${backend.url}/landing", shadowOf(activity.application).nextStartedActivity?.data.toString())
        waitUntil("click tracker") { paths().contains("/track/native/click") }
    }

    @Test
    fun `a native image given only by its asset url still loads`() {
        val native = CrackleRtbNative(activity)
        native.setListener(object : CrackleRtbNativeListener {
            override fun onAdLoadSucceeded(adData: AdDataNative) = RtbHost.log("asseturl loaded")
            override fun onAdLoadFailed(error: AdError) = RtbHost.log("asseturl failed ${error.code}")
            override fun onAdImpression() {}
            override fun onAdDisplayed() {}
            override fun onAdFailedToDisplay() {}
            override fun onAdClicked() {}
        })
        // The markup is set directly and parsed without a bid. Its image asset gives only
        // asseturl, not url, and must still load.
        native.adMarkup = """{"assets":[{"id":2,"img":{"type":3,"asseturl":"${backend.url}/media/main.png"}}]}"""
        // parseResponse is suspending, so runBlocking waits for it before the load event is
        // awaited.
        runBlocking { CrackleRtbNative.parseResponse(native) }
        waitFor("asseturl loaded")
    }

    @Test
    fun `a native ad's imptrackers fire when it shows and its jstracker joins its impression trackers`() {
        var ad: AdDataNative? = null
        val native = CrackleRtbNative(activity).apply { setListener(nativeListener("imptrackers") { ad = it }) }
        val js = "<script src=\"${backend.url}/track/native/js\"></script>"
        native.adMarkup = """{"assets":[{"id":3,"img":{"type":3,"url":"${backend.url}/media/main.png"}}],
            "imptrackers":["${backend.url}/track/native/imp"],"jstracker":${JSONObject.quote(js)}}"""
        runBlocking { CrackleRtbNative.parseResponse(native) }
        waitFor("imptrackers loaded")
        // The jstracker script tag must be stored unchanged, as a one-element list, inside
        // eventTrackers.
        assertEquals(listOf(js), native.adData.eventTrackers!![1]!![2])
        val media = ad!!.mediaView as WebView
        shadowOf(media).webViewClient.onPageFinished(media, null)
        // The imptrackers URL is hit only after the media page finishes loading.
        waitUntil("impression tracker") { paths().contains("/track/native/imp") }
    }

    @Test
    fun `a native video whose markup cannot be fetched fails the load`() {
        val native = CrackleRtbNative(activity).apply { setListener(nativeListener("vasttag")) }
        // The vasttag value is not a URL, so no markup can be fetched, and the load fails with
        // code 5.
        native.adMarkup = """{"assets":[{"id":4,"video":{"vasttag":"no url"}}]}"""
        runBlocking { CrackleRtbNative.parseResponse(native) }
        waitFor("vasttag failed 5")
    }
}
