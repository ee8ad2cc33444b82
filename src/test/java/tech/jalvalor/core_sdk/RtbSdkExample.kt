/*
 * Walks a publisher app through every ad format under Robolectric, first through the core SDK and
 * then through its RTB sub-SDK, and logs each callback. RtbHost.start clears the shared event list
 * and sets up the SDK and backend once per JVM. Each step then sets a listener, loads, and blocks
 * in waitFor until a callback with the expected prefix is logged; results arrive on the main
 * looper, which waitFor idles. When a show opens an activity, the started intent is built into
 * that activity and its page or player calls are made by hand. At the end, the backend's request
 * paths are logged.
 */
package tech.jalvalor.core_sdk

import ads.cache.AdCache
import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import tech.jalvalor.core_sdk.ads.CrackleMediationAdView
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.cracklertbsdk.AdError as RtbAdError
import tech.jalvalor.cracklertbsdk.AdSize as RtbAdSize
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.R as RtbR
import tech.jalvalor.cracklertbsdk.ShowFullScreenStatic
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbBannerView
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbNative
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbRewardedAd
import tech.jalvalor.cracklertbsdk.data.AdData
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.data.AdDataNative
import tech.jalvalor.cracklertbsdk.data.CrackleReward as RtbReward
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbBannerViewListener
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbNativeListener
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbRewardedAdListener
import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo

/**
 * The RTB SDK's start: a publisher app's part. Initializes the SDK against stand-in backends
 * (RtbBackendStandIn), then loads and shows each ad format the SDK offers, then those of its RTB
 * sub-SDK (bid for at the stand-in's bid server; the players' page calls are played as the pages
 * would make them), and prints every callback and the trackers hit. Run alone:
 * mvn -q test -Dtest=RtbSdkExample
 */
@RunWith(RobolectricTestRunner::class)
class RtbSdkExample {
    /**
     * Each delegate forwards to RtbHost, so all callbacks land in the one RtbHost.events list. A
     * waitFor prefix matches any event logged since start cleared that list, so listener names
     * must not let one step's event match another step's prefix.
     */
    private fun log(event: String) = RtbHost.log(event)
    private fun waitFor(what: String) = RtbHost.waitFor(what)
    private fun waitUntil(what: String, done: () -> Boolean) = RtbHost.waitUntil(what, done)
    private fun listener(name: String) = RtbHost.listener(name)
    private fun viewListener(name: String) = RtbHost.viewListener(name)

    @Test
    fun run() {
        // start returns the same backend on every call, and that backend's units include every
        // unit id used here. The SDK is initialized against it only on the first call in the JVM,
        // which then waits until AdCache holds the ad unit config and the consent flags.
        RtbHost.start().let { backend ->
            val context = RuntimeEnvironment.getApplication()
            val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

            // Full-screen formats: the app's mediation bids 0.50 for each slot; the SDK must beat it.
            val interstitial = CrackleInterstitialAd(context, "app_1_Interstitial_0")
            // The listener is set before loadAd so the load's callbacks reach the event log.
            // waitFor then polls up to 300 times, idling the main looper and sleeping 20 ms
            // between checks, so it fails after about 6 s of sleep and reports the events seen so
            // far.
            interstitial.setListener(listener("interstitial"))
            interstitial.sendBidPrice(0.5)
            interstitial.loadAd()
            waitFor("interstitial loaded")
            // A win notice is sent after the load and before the show; the other core full-screen
            // formats below show without one.
            interstitial.sendWinNotice()
            interstitial.showAd(activity)
            waitFor("interstitial dismissed")

            val rewarded = CrackleRewardedAd(context, "app_1_Rewarded_1")
            rewarded.setListener(listener("rewarded"))
            // The reward is logged apart from the CrackleAdListener callbacks, with its amount and
            // type.
            rewarded.setRewardedListener { log("rewarded user: ${it.amount} ${it.type}") }
            rewarded.sendBidPrice(0.5)
            rewarded.loadAd()
            waitFor("rewarded loaded")
            rewarded.showAd(activity)
            waitFor("rewarded dismissed")

            val rewardedInterstitial = CrackleRewardedInterstitialAd(context, "app_1_RewardedInterstitial_2")
            rewardedInterstitial.setListener(listener("rewarded interstitial"))
            rewardedInterstitial.setRewardedListener { log("rewarded interstitial user: ${it.amount} ${it.type}") }
            rewardedInterstitial.sendBidPrice(0.5)
            rewardedInterstitial.loadAd()
            waitFor("rewarded interstitial loaded")
            rewardedInterstitial.showAd(activity)
            waitFor("rewarded interstitial dismissed")

            val appOpen = CrackleAppOpenAd(context, "app_1_AppOpen_3")
            appOpen.setListener(listener("app open"))
            appOpen.sendBidPrice(0.5)
            appOpen.loadAd()
            waitFor("app open loaded")
            appOpen.showAd(activity)
            waitFor("app open dismissed")

            // Banner in the app's layout.
            val banner = CrackleAdView(activity)
            // The banner gets a parent in the activity's content before its unit, sizes and
            // listener are set and it loads.
            activity.setContentView(FrameLayout(activity).apply { addView(banner) })
            banner.setAdUnit("app_1_Banner_4")
            banner.setAdSizes(AdSize.BANNER)
            banner.setListener(viewListener("banner"))
            banner.sendBidPrice(0.5)
            banner.loadAd()
            waitFor("banner loaded")
            // getChildAt returns null when the banner has no child, so the safe calls log null
            // instead of throwing.
            log("banner shows ${banner.getChildAt(0)?.javaClass?.simpleName}")
            // destroy releases this banner before the mediation banner loads; the view stays in
            // the layout until the house ad banner's setContentView replaces it.
            banner.destroy()

            // Unlike the CrackleAdView above, this banner is never added to a layout; its rendered
            // view is read through getView after the load.
            val mediationBanner = CrackleMediationAdView(activity)
            mediationBanner.setAdUnit("app_1_Banner_4")
            mediationBanner.setAdSizes(AdSize.BANNER)
            mediationBanner.setListener(viewListener("mediation banner"))
            mediationBanner.sendBidPrice(0.5)
            mediationBanner.loadAd()
            waitFor("mediation banner loaded")
            log("mediation banner view ${mediationBanner.getView().javaClass.simpleName}")
            mediationBanner.destroy()

            // Native through the ad loader, bound to the SDK's native template.
            val loader = CrackleAdLoader.Builder(activity, "app_1_Native_5")
                .forNativeAd { ad -> log("native ad ${(ad as? CrackleNativeAd)?.headline ?: ad}"); bindNative(activity, ad) }
                .withCrackleListener(viewListener("native"))
                .build()
            loader.sendBidPrice(0.5)
            loader.loadAd()
            // Both waits are needed: 'native loaded' comes from the CrackleAdViewAdListener, while
            // 'native bound' comes from bindNative inside the forNativeAd callback.
            waitFor("native loaded")
            waitFor("native bound")
            loader.destroy()

            // An interstitial the RTB adapter (SSP 10) wins at the stand-in's bid server: HTML markup.
            val rtbAdapterInterstitial = CrackleInterstitialAd(context, RtbHost.RTB_INTERSTITIAL)
            rtbAdapterInterstitial.setListener(listener("rtb adapter interstitial"))
            rtbAdapterInterstitial.sendBidPrice(0.5)
            rtbAdapterInterstitial.loadAd()
            waitFor("rtb adapter interstitial loaded")
            rtbAdapterInterstitial.showAd(activity)
            // The HTML ad opens in a ShowFullScreenStatic activity. closeHtmlAd builds that
            // activity, finishes its page load and clicks its close button, and only then is the
            // dismissal awaited.
            closeHtmlAd(activity)
            waitFor("rtb adapter interstitial dismissed")

            // A banner of the house ads (SSP 13): an image the backend's house-ad config names.
            val houseAdBanner = CrackleAdView(activity)
            activity.setContentView(FrameLayout(activity).apply { addView(houseAdBanner) })
            houseAdBanner.setAdUnit(RtbHost.HOUSE_AD_BANNER)
            houseAdBanner.setAdSizes(AdSize.BANNER)
            houseAdBanner.setListener(viewListener("house ad banner"))
            // No mediation bid is sent for this unit before loadAd.
            houseAdBanner.loadAd()
            waitFor("house ad banner loaded")
            // The banner's first child is a ViewGroup wrapping the house ad, so the image is
            // looked up one level deeper; a missing level logs null.
            log("house ad banner shows ${(houseAdBanner.getChildAt(0) as? ViewGroup)?.getChildAt(0)?.javaClass?.simpleName}")
            houseAdBanner.destroy()

            // Both runs reuse this activity and replace its content. runMintegral's native wait
            // also counts on the 'native bound' event already logged above.
            runMintegral(activity)
            runRtbSdk(activity)
            // The backend records requests from every test in the JVM, so these lists can include
            // earlier tests' calls. distinct drops repeats and keeps first-seen order, and paths
            // under /track/ are listed apart as tracker hits.
            log("backend calls ${backend.paths().filterNot { it.startsWith("/track/") }.distinct()}")
            log("trackers hit ${backend.paths().filter { it.startsWith("/track/") }.distinct()}")
        }
    }

    /** Each format once more through the Mintegral adapter (SSP 12), over the Mintegral SDK's stand-in. */
    private fun runMintegral(activity: Activity) {
        // As in run, full-screen ads are created with the application context and shown on the
        // activity.
        val context = activity.applicationContext
        // Each block uses run so its calls go to the new ad. RtbHost.mintegral appends 1 and then
        // the format's index in RtbHost's format list, so 'Interstitial' at index 0 gives
        // app_5_Interstitial_10 and 'Rewarded Interstitial' at index 2 gives
        // app_5_RewardedInterstitial_12.
        CrackleInterstitialAd(context, RtbHost.mintegral("Interstitial")).run {
            setListener(listener("mintegral interstitial")); sendBidPrice(0.5); loadAd(); waitFor("mintegral interstitial loaded")
            sendWinNotice(); showAd(activity); waitFor("mintegral interstitial dismissed")
        }
        CrackleRewardedAd(context, RtbHost.mintegral("Rewarded")).run {
            setListener(listener("mintegral rewarded")); setRewardedListener { log("mintegral rewarded user: ${it.amount}") }
            sendBidPrice(0.5); loadAd(); waitFor("mintegral rewarded loaded"); showAd(activity); waitFor("mintegral rewarded dismissed")
        }
        CrackleRewardedInterstitialAd(context, RtbHost.mintegral("Rewarded Interstitial")).run {
            setListener(listener("mintegral rewarded interstitial")); setRewardedListener { log("mintegral rewarded interstitial user: ${it.amount}") }
            sendBidPrice(0.5); loadAd(); waitFor("mintegral rewarded interstitial loaded"); showAd(activity); waitFor("mintegral rewarded interstitial dismissed")
        }
        CrackleAppOpenAd(context, RtbHost.mintegral("App Open")).run {
            setListener(listener("mintegral app open")); sendBidPrice(0.5); loadAd(); waitFor("mintegral app open loaded")
            showAd(activity); waitFor("mintegral app open dismissed")
        }
        CrackleAdView(activity).run {
            activity.setContentView(FrameLayout(activity).also { it.addView(this) })
            setAdUnit(RtbHost.mintegral("Banner")); setAdSizes(AdSize.BANNER); setListener(viewListener("mintegral banner"))
            sendBidPrice(0.5); loadAd(); waitFor("mintegral banner loaded"); log("mintegral banner shows ${getChildAt(0)?.javaClass?.simpleName}"); destroy()
        }
        // The native callback goes straight to bindNative; nothing waits for this loader's own
        // loaded event.
        CrackleAdLoader.Builder(activity, RtbHost.mintegral("Native")).forNativeAd { bindNative(activity, it) }
            .withCrackleListener(viewListener("mintegral native")).build().run { sendBidPrice(0.5); loadAd()
                // bindNative logs 'native bound' without a unit name, so a plain waitFor would
                // already match the event from run's native step. The wait therefore needs a
                // second such event, which this loader's bind adds. The count of 2 holds only
                // because run's native step logged the first one.
                waitUntil("mintegral native bound") { RtbHost.events.count { it.startsWith("native bound") } == 2 }; destroy() }
    }

    /** The RTB sub-SDK's own formats, bid for at the stand-in's bid server. */
    private fun runRtbSdk(activity: Activity) {
        // pubId is set before init. init reports through its callback, and the loads below start
        // only after that event.
        CrackleRtbSdk.pubId = "crackle-example-publisher"
        CrackleRtbSdk.init(activity) { log("rtb initialized") }
        waitFor("rtb initialized")

        val videoInterstitial = CrackleRtbInterstitialAd("rtb_video_interstitial")
        videoInterstitial.setListener(rtbListener("rtb video interstitial"))
        // The second argument is the bid floor, which the bid request carries as imp.bidfloor.
        // rtbListener logs the winning bid's cpm and currency.
        videoInterstitial.load(activity, 0.5, 1000)
        waitFor("rtb video interstitial loaded")
        videoInterstitial.show(activity)
        // With toEnd false, playVideo reports up to the midpoint, then skips and closes the end
        // card, which leads to the dismissal.
        playVideo(activity, toEnd = false)
        waitFor("rtb video interstitial dismissed")

        val rewarded = CrackleRtbRewardedAd("rtb_video_rewarded")
        rewarded.setListener(rtbListener("rtb rewarded"))
        rewarded.load(activity, 0.5, 1000)
        waitFor("rtb rewarded loaded")
        rewarded.show(activity)
        // With toEnd true, the third quartile and completion are reported before the skip and the
        // end-card close.
        playVideo(activity, toEnd = true)
        waitFor("rtb rewarded dismissed")

        val htmlInterstitial = CrackleRtbInterstitialAd("rtb_html_interstitial")
        htmlInterstitial.setListener(rtbListener("rtb html interstitial"))
        htmlInterstitial.load(activity, 0.5, 1000)
        waitFor("rtb html interstitial loaded")
        htmlInterstitial.show(activity)
        closeHtmlAd(activity)
        waitFor("rtb html interstitial dismissed")

        val container = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        activity.setContentView(container)
        // Each pair is a unit and its size. Every banner gets its own FrameLayout slot in the
        // vertical container, so slot 0 holds the HTML banner and slot 1 the MREC, the order that
        // bannerView relies on.
        for ((unit, size) in listOf("rtb_html_banner" to RtbAdSize.BANNER, "rtb_video_mrec" to RtbAdSize.RECTANGLE)) {
            // Banners lay themselves out in a FrameLayout slot of the app's layout.
            val banner = CrackleRtbBannerView(activity)
            container.addView(FrameLayout(activity).apply { addView(banner) })
            banner.setAdUnit(unit)
            banner.setAdSizes(listOf(size))
            banner.setListener(rtbBannerListener(unit))
            // The loop waits for each load before it adds the next slot.
            banner.loadAndShowAd(1000)
            waitFor("$unit loaded")
        }
        // Goes from the container's child (the FrameLayout slot) to its child (the
        // CrackleRtbBannerView) and then to that view's first child, the ad view; the casts throw
        // if the layout differs.
        fun bannerView(slot: Int) = ((container.getChildAt(slot) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0)
        val bannerPage = bannerView(0) as WebView
        // Robolectric does not load the page, so the client's page-finished callback is called by
        // hand. The displayed event is awaited only after that call.
        shadowOf(bannerPage).webViewClient.onPageFinished(bannerPage, null)
        waitFor("rtb_html_banner displayed")
        val mrec = bannerView(1) as CrackleRtbMrecVideo
        mrec.trackImpression() // the MREC player page's calls as its video starts
        mrec.trackStart(30.0)
        waitFor("rtb_video_mrec displayed")

        val native = CrackleRtbNative(activity)
        // Captured in the load callback so the layout below can read the ad's title, call to
        // action and media view.
        var nativeAd: AdDataNative? = null
        native.setAdUnit("rtb_native")
        native.setListener(object : CrackleRtbNativeListener {
            override fun onAdLoadSucceeded(adData: AdDataNative) = log("rtb native loaded: ${adData.title} / ${adData.body} / ${adData.cta}").also { nativeAd = adData }
            override fun onAdLoadFailed(error: RtbAdError) = log("rtb native failed to load: ${error.message}")
            override fun onAdImpression() = log("rtb native impression")
            override fun onAdDisplayed() = log("rtb native displayed")
            override fun onAdFailedToDisplay() = log("rtb native failed to display")
            override fun onAdClicked() = log("rtb native clicked")
        })
        native.loadAd()
        waitFor("rtb native loaded")
        // The app's own native layout: title, media and call to action, registered with the ad.
        val title = TextView(activity).apply { text = nativeAd!!.title }
        val cta = Button(activity).apply { text = nativeAd!!.cta }
        native.registerTitleView(title)
        // The same media view object is registered here and added to the container below.
        native.registerMediaView(nativeAd!!.mediaView!!)
        native.registerCTAView(cta)
        container.addView(title)
        container.addView(nativeAd!!.mediaView)
        container.addView(cta)
        val media = nativeAd!!.mediaView as WebView
        // Finishing the media page's load by hand leads to the impression awaited next.
        shadowOf(media).webViewClient.onPageFinished(media, null)
        waitFor("rtb native impression")
        cta.performClick()
        // The CTA click starts an activity; its intent's data is logged, or null if no activity
        // was started.
        log("rtb native opens ${shadowOf(activity.application).nextStartedActivity?.data}")
        native.destroy()
    }

    /** The full-screen HTML ad's page loads, its countdown ends, and the user closes it. */
    private fun closeHtmlAd(from: Activity) {
        // Waits for the activity that the ad's show started, then builds it from that intent.
        val page = startedActivity(from, ShowFullScreenStatic::class.java)
        val pageView = page.findViewById<WebView>(RtbR.id.web_view)
        // The page load is finished by hand, with the asset base URL as its url.
        shadowOf(pageView).webViewClient.onPageFinished(pageView, "file:///android_asset/")
        // enableCloseActivity is called instead of letting the countdown run out. The button's
        // isShown is then polled, since it is true only when the view and all its parents are
        // visible in a window.
        page.enableCloseActivity()
        waitUntil("close button") { page.findViewById<View>(RtbR.id.close_button).isShown }
        page.findViewById<View>(RtbR.id.close_button).performClick()
    }

    /**
     * Typed as the rewarded listener, but also set on the interstitials; on them, onUserRewarded
     * exists but nothing waits for it.
     */
    private fun rtbListener(name: String) = object : CrackleRtbRewardedAdListener {
        override fun onAdLoadSucceeded(adData: AdDataFullScreen) = log("$name loaded cpm=${adData.cpm} ${adData.currency}")
        override fun onAdLoadFailed(error: RtbAdError) = log("$name failed to load: ${error.code} ${error.message}")
        override fun onAdDisplayed() = log("$name displayed")
        override fun onAdFailedToDisplay(errMsg: String) = log("$name failed to display: $errMsg")
        override fun onAdClicked() = log("$name clicked")
        override fun onAdImpression() = log("$name impression")
        override fun onAdDismissed() = log("$name dismissed")
        override fun onUserRewarded(rwd: RtbReward) = log("$name rewarded ${rwd.amount} ${rwd.type}")
    }

    /**
     * The load log adds the served width and height to the cpm; banners have no dismissal or
     * reward callback.
     */
    private fun rtbBannerListener(name: String) = object : CrackleRtbBannerViewListener {
        override fun onAdLoadSucceeded(data: AdData) = log("$name loaded cpm=${data.cpm} ${data.width}x${data.height}")
        override fun onAdLoadFailed(error: RtbAdError) = log("$name failed to load: ${error.message}")
        override fun onAdImpression() = log("$name impression")
        override fun onAdDisplayed() = log("$name displayed")
        override fun onAdFailedToDisplay() = log("$name failed to display")
        override fun onAdClicked() = log("$name clicked")
    }

    /**
     * peekNextStartedActivity only looks at the intent, while nextStartedActivity consumes it. The
     * activity is built as type whatever the intent names, so every started intent must be
     * consumed in order, or a stale one is used. setup brings the activity through create, start
     * and resume until it is visible.
     */
    private fun <T : Activity> startedActivity(from: Activity, type: Class<T>): T {
        waitUntil("${type.simpleName} started") { shadowOf(from).peekNextStartedActivity() != null }
        return Robolectric.buildActivity(type, shadowOf(from).nextStartedActivity).setup().get()
    }

    /**
     * The player page's calls (video_ad.js) as the video plays to its end, or is skipped at its
     * midpoint, then the end card's close.
     */
    private fun playVideo(from: Activity, toEnd: Boolean) {
        // The full-screen video opens a ShowFullScreenVideo activity, built here from its intent.
        val player = startedActivity(from, ShowFullScreenVideo::class.java)
        val page = player.findViewById<WebView>(RtbR.id.webView)
        shadowOf(page).webViewClient.onPageFinished(page, null) // the player page is up: its OM session starts
        // adSession is read after the page-finished call and is only logged, not asserted.
        log("rtb player OM session ${if (player.adSession != null) "started" else "missing"}")
        // The tracking calls follow playback order: impression, start, first quartile, then
        // midpoint.
        player.trackImpression()
        player.trackStart(30.0)
        player.trackFirstQuartile()
        player.trackMidPoint()
        if (toEnd) {
            player.trackThirdQuartile()
            player.trackCompleteVideo()
        }
        // The skip comes after these calls in both cases. CrackleRtbSdkTest checks that after
        // completion no skip tracker fires, while after the midpoint one does.
        player.handleClickSkip()
        // The end card appears after the skip; clicking it closes the player, which leads to the
        // dismissal the caller waits for.
        waitUntil("end card") { player.findViewById<View>(RtbR.id.endCardImage).isShown }
        player.findViewById<View>(RtbR.id.endCardImage).performClick()
    }

    private fun bindNative(activity: Activity, ad: Any?) {
        // Called from both native loaders. Anything other than a CrackleNativeAd is ignored and
        // logs nothing, so a 'native bound' wait would then time out.
        val nativeAd = ad as? CrackleNativeAd ?: return
        // The app's own layout (here the SDK's medium template) and the ids of its asset views.
        val binder = CrackleNativeAdViewBinder.Builder(R.layout.d)
            .setHeadlineTextViewId(R.id.e).setBodyTextViewId(R.id.c).setAdvertiserTextViewId(R.id.h)
            .setIconImageViewId(R.id.a).setMediaContentViewGroupId(R.id.b).setCallToActionButtonId(R.id.d)
            .build()
        // getValue throws if the ad's sspName has no entry in AdCache.sspsByName; the SSP that
        // served the ad renders it with the binder.
        val view: View = AdCache.sspsByName.getValue(nativeAd.sspName).showNativeAd(activity, nativeAd, binder)
        // The logged event always starts with 'native bound', the prefix both native waits rely
        // on; when findViewById finds nothing, null is logged.
        log("native bound ${view.javaClass.simpleName} headline=${view.findViewById<android.widget.TextView>(R.id.e)?.text}")
    }
}
