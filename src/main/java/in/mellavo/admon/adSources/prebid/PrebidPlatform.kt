/*
 * Bridges the mediation layer to the Prebid Mobile SDK. configureSdk and initializeSdk, which
 * first runs setTargetingParams, prepare the SDK. createBannerView then builds one hidden
 * BannerView per ad unit id inside a container added to the activity's content view. loadBannerAd,
 * setBannerVisibility and the bid getters reach those views through two maps keyed by the same id.
 * Every method that creates, loads, shows or notifies views posts its work to the UI thread of the
 * activity held by AdmonMediationSettings, and does nothing without one, while
 * registerAnalyticsAdapter separately feeds Prebid analytics events as strings into a
 * PrebidMonitoring instance.
 */
package `in`.mellavo.admon.adSources.prebid

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.util.AndroidDeviceUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap
import org.prebid.mobile.AdSize
import org.prebid.mobile.LogUtil
import org.prebid.mobile.PrebidMobile
import org.prebid.mobile.TargetingParams
import org.prebid.mobile.analytics.AnalyticsAdapter
import org.prebid.mobile.analytics.PrebidAnalyticsManager
import org.prebid.mobile.analytics.events.AnalyticsEvent
import org.prebid.mobile.api.data.InitializationStatus
import org.prebid.mobile.api.exceptions.AdException
import org.prebid.mobile.api.rendering.BannerView
import org.prebid.mobile.api.rendering.listeners.BannerViewListener
import org.prebid.mobile.rendering.errors.AdRenderingErrorHandler
import org.prebid.mobile.rendering.models.BrowserClickHandling

/**
 * Prebid SDK platform layer: SDK setup, targeting parameters, banner views keyed by ad unit id,
 * and forwarding of Prebid analytics events to [PrebidMonitoring].
 */
object PrebidPlatform {
    /** The Prebid server's auction and status endpoints; settings, so tests and runs can point them at a local stand-in. */
    var SERVER_URL = "https://ads.mediation.example/prebid/openrtb2/auction"
    /**
     * configureSdk reads STATUS_URL when it runs, so any change to it has to happen before that
     * call.
     */
    var STATUS_URL = "https://ads.mediation.example/prebid/status"

    /**
     * Both maps are written together on the UI thread in createBannerView and read from any
     * thread, so a view and its container share one key.
     */
    private val bannerViews = ConcurrentHashMap<String, BannerView>()
    private val bannerContainers = ConcurrentHashMap<String, FrameLayout>()

    /**
     * Converts dp to pixels with the activity's screen density, truncating toward zero (25 dp at
     * density 1.75 gives 43.75, so 43 px); with no activity it returns the dp value unchanged.
     */
    private fun dpToPx(dp: Int): Int {
        val ctx = AdmonMediationSettings.instance.activity ?: return dp
        return (dp * ctx.resources.displayMetrics.density).toInt()
    }

    fun configureSdk() {
        // Sets the SDK's log level and makes ad clicks open in the external browser rather than an
        // in-app one.
        LogUtil.setLogLevel(6)
        BrowserClickHandling.setGlobalBrowserPreference(
            BrowserClickHandling.BrowserPreference.EXTERNAL_BROWSER
        )
        PrebidMobile.setCreativeFactoryTimeout(15000)
        PrebidMobile.setIncludeWinnersFlag(true)
        PrebidMobile.setIncludeBidderKeysFlag(false)
        PrebidMobile.setCustomStatusEndpoint(STATUS_URL)

        // Rendering errors raised inside the SDK are only logged here; they do not reach the
        // banner listeners.
        AdRenderingErrorHandler.registerErrorListener { errorInfo ->
            Logger.e("Feature:", "Prebid: AdRenderingErrorHandler: " + errorInfo.category + ": " + errorInfo.message)
        }
    }

    fun createBannerView(adUnitId: String, placementName: String, listener: PrebidBannerListener, autoRefreshDelaySeconds: Int) {
        // Makes a second call for an already registered id a no-op, so each ad unit keeps exactly
        // one view and container.
        if (bannerViews.containsKey(adUnitId)) {
            Logger.d("Feature:", "Prebid: createBannerView skipped, view already exists for " + adUnitId)
            return
        }

        val context = AdmonMediationSettings.instance.activity ?: return
        // The check above runs on the caller's thread, but the maps are filled only once this
        // posted block runs.
        context.runOnUiThread {
            val additionalSizes = ArrayList<AdSize>()
            val width: Int
            val height: Int
            // Tablets request a single 728x90 leaderboard; phones request 320x50 and also accept
            // 300x50 and 320x60 bids.
            if (AndroidDeviceUtil.isTablet()) {
                width = 728
                height = 90
            } else {
                width = 320
                height = 50
                additionalSizes.add(AdSize(300, 50))
                additionalSizes.add(AdSize(320, 60))
            }

            // The container is 30 dp taller than the banner: on a phone at density 2.0 the banner
            // is 640x100 px and the container 160 px high.
            val topLadjust = dpToPx(30)
            val placementAtTop = AdmonMediation.instance.admonConfig.mediationBannerPlacementAtTop()
            val containerParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(height) + topLadjust)
            // The container is pinned to the top or bottom of the content view according to the
            // configured placement.
            containerParams.gravity = if (placementAtTop) Gravity.TOP else Gravity.BOTTOM

            if (placementAtTop && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                // Apply the configured top margin (or the system top inset) once, then detach.
                context.window.decorView.setOnApplyWindowInsetsListener { v, insets ->
                    val topInset = insets.systemWindowInsetTop
                    // A bannerTopMargin of -1 means no configured margin, so the status bar inset
                    // reported by the system is used instead.
                    if (AdmonMediation.instance.admonConfig.bannerTopMargin != -1) {
                        containerParams.topMargin = AdmonMediation.instance.admonConfig.bannerTopMargin
                    } else {
                        containerParams.topMargin = topInset
                    }
                    // Removing the listener makes the margin apply only on the first insets pass,
                    // and the next call still hands the insets to the decor view's default
                    // handling.
                    context.window.decorView.setOnApplyWindowInsetsListener(null)
                    v.onApplyWindowInsets(insets)
                }
                context.window.decorView.requestApplyInsets()
            }

            val bannerContainer = FrameLayout(context)
            bannerContainer.layoutParams = containerParams
            // Both the container and the banner start hidden and become visible only through
            // setBannerVisibility.
            bannerContainer.visibility = View.GONE
            bannerContainer.setBackgroundColor(Color.TRANSPARENT)

            val bannerView = BannerView(context, adUnitId, AdSize(width, height), placementName)
            val viewParams = FrameLayout.LayoutParams(dpToPx(width), dpToPx(height))
            // For bottom placement the banner is centred inside the taller container, so the extra
            // 30 dp splits into 15 dp above and 15 dp below it.
            viewParams.gravity = if (placementAtTop) Gravity.TOP else Gravity.CENTER
            bannerView.layoutParams = viewParams
            bannerView.setBackgroundColor(Color.TRANSPARENT)
            bannerView.visibility = View.GONE
            // The refresh delay and floor enforcement are fixed when the view is created; later
            // createBannerView calls for the same id cannot change them.
            bannerView.setAutoRefreshDelay(autoRefreshDelaySeconds)
            bannerView.setFloorsEnforcement(true, true)

            if (additionalSizes.isNotEmpty()) {
                bannerView.addAdditionalSizes(*additionalSizes.toTypedArray())
            }

            // Wraps each SDK callback so the caller's listener receives the ad unit id, the
            // winning bid price for loaded and displayed ads, and "unknown" when a failure has no
            // message.
            bannerView.setBannerListener(object : BannerViewListener {
                override fun onAdLoaded(bv: BannerView) {
                    listener.onAdLoaded(adUnitId, bv.getWinningBidPrice())
                }

                override fun onAdDisplayed(bv: BannerView) {
                    listener.onAdDisplayed(adUnitId, bv.getWinningBidPrice())
                }

                override fun onAdFailed(bv: BannerView, exception: AdException) {
                    listener.onAdFailed(adUnitId, exception.message ?: "unknown")
                }

                override fun onAdClicked(bv: BannerView) {
                    listener.onAdClicked(adUnitId)
                }

                override fun onAdClosed(bv: BannerView) {
                    listener.onAdClosed(adUnitId)
                }
            })

            // Without a content view nothing is registered, so later load and show calls for this
            // id do nothing.
            val content = context.findViewById<ViewGroup>(android.R.id.content) ?: return@runOnUiThread
            content.addView(bannerContainer)
            bannerContainer.addView(bannerView)

            bannerViews[adUnitId] = bannerView
            bannerContainers[adUnitId] = bannerContainer
        }
    }

    fun loadBannerAd(adUnitId: String, bidFloor: Float) {
        val context = AdmonMediationSettings.instance.activity ?: return
        context.runOnUiThread {
            // Loads are dropped while the app is paused, and ids with no registered view are
            // ignored.
            if (AdmonMediation.instance.applicationData.appPause) return@runOnUiThread
            val view = bannerViews[adUnitId] ?: return@runOnUiThread
            // The floor is applied before every load, so each request uses the latest value passed
            // in.
            view.setBidFloor(bidFloor)
            view.loadAd()
        }
    }

    fun showBannerAd(adUnitId: String): Boolean {
        return setBannerVisibility(adUnitId, true)
    }

    /**
     * Returns false only when no activity is set; otherwise it returns true at once, before the
     * posted change has run, even if the id is unknown.
     */
    fun setBannerVisibility(adUnitId: String, visible: Boolean): Boolean {
        val context = AdmonMediationSettings.instance.activity ?: return false
        context.runOnUiThread {
            val container = bannerContainers[adUnitId] ?: return@runOnUiThread
            container.visibility = if (visible) View.VISIBLE else View.GONE
            bannerViews[adUnitId]?.visibility = if (visible) View.VISIBLE else View.GONE
            if (visible) {
                // Showing also calls showAd on the banner; hiding only changes visibility.
                bannerViews[adUnitId]?.showAd()
            }
        }
        return true
    }

    fun getWinningBidPrice(adUnitId: String): Double {
        // Read on the caller's thread; an unknown id yields 0.0.
        return bannerViews[adUnitId]?.winningBidPrice ?: 0.0
    }

    /**
     * Returns null when there is no view, no bid response or no winning bid; otherwise missing
     * text fields become empty strings.
     */
    fun getBidResponseData(adUnitId: String): PrebidData? {
        val banner = bannerViews[adUnitId] ?: return null
        val response = banner.bidResponse ?: return null
        val winning = response.winningBid ?: return null

        val bidder = response.winningBidder ?: ""
        // Advertiser domains and categories are joined with commas, so a domain list ["a.com",
        // "b.com"] becomes "a.com,b.com".
        val advs = winning.adomain?.joinToString(",") ?: ""
        val cat = winning.cat?.joinToString(",") ?: ""
        val adId = winning.crid ?: ""
        val eCpm = banner.winningBidPrice.toString()
        val size = "${winning.width}x${winning.height}"
        // These flags only record whether the win, billing and loss URLs are present and
        // non-empty; the URLs themselves are not passed on.
        val isWinningNotificationEnabled = !winning.nurl.isNullOrEmpty()
        val isWinningUrl = !winning.burl.isNullOrEmpty()
        val isLossUrl = !winning.lurl.isNullOrEmpty()

        return PrebidData.validated(
            bidder,
            advs,
            adId,
            cat,
            size,
            eCpm,
            isWinningNotificationEnabled,
            isWinningUrl,
            isLossUrl
        )
    }

    /**
     * Each call adds a further adapter with its own PrebidMonitoring and session map, so every
     * event reaches every adapter added so far.
     */
    fun registerAnalyticsAdapter() {
        val monitoring = PrebidMonitoring()
        // An impression event carries only its session: the ad unit (config id) is the one its request named.
        val configIdsBySession = HashMap<String, String>()
        PrebidAnalyticsManager.getInstance().addAdapter(object : AnalyticsAdapter {
            override fun track(event: AnalyticsEvent) {
                // Any exception while handling an event is logged and swallowed so it does not
                // reach the SDK's analytics manager.
                try {
                    val eventData = event.toMap()
                    if (event.eventType == AnalyticsEvent.EventType.AD_REQUEST) {
                        // Missing event fields become empty strings, and the session id is stored
                        // with its config id for the later impression lookup.
                        val configId = eventData["config_id"]?.toString() ?: ""
                        configIdsBySession[eventData["session_id"]?.toString() ?: ""] = configId
                        val extras = eventData["extras"]?.toString() ?: ""
                        monitoring.onCreativeRequest(configId, extras)
                    }
                    if (event.eventType == AnalyticsEvent.EventType.BID_RESPONSE) {
                        val bidder = eventData["bidder"]?.toString() ?: ""
                        val bidPrice = eventData["bid_price"]?.toString() ?: ""
                        val currency = eventData["currency"]?.toString() ?: ""
                        val latency = eventData["latency_ms"]?.toString() ?: ""
                        val isWinning = eventData["is_winning"]?.toString() ?: ""
                        monitoring.onCreativeBidResponse(bidder, bidPrice, currency, latency, isWinning)
                    }
                    if (event.eventType == AnalyticsEvent.EventType.AD_LOADED) {
                        val loadTime = eventData["load_time_ms"]?.toString() ?: ""
                        val serverId = eventData["creative_id"]?.toString() ?: ""
                        monitoring.onCreativeLoad(loadTime, serverId)
                    }
                    if (event.eventType == AnalyticsEvent.EventType.WIN_NOTIFICATION) {
                        val bidder = eventData["bidder"]?.toString() ?: ""
                        val nurl = eventData["nurl"]?.toString() ?: ""
                        val sent = eventData["sent"]?.toString() ?: ""
                        monitoring.onWinNotification(bidder, nurl, sent)
                    }
                    if (event.eventType == AnalyticsEvent.EventType.IMPRESSION) {
                        val eData = event.toMap()
                        // An impression whose session was never seen in an ad request is reported
                        // with an empty ad unit id.
                        val adUnitId = configIdsBySession[eData["session_id"]?.toString() ?: ""] ?: ""
                        monitoring.onCreativeImpression(adUnitId)
                    }
                    if (event.eventType == AnalyticsEvent.EventType.CLICK) {
                        // Forwards the click's load_time_ms, browser_type and failed fields in
                        // that order.
                        val current = eventData["load_time_ms"]?.toString() ?: ""
                        val part = eventData["browser_type"]?.toString() ?: ""
                        val network = eventData["failed"]?.toString() ?: ""
                        monitoring.onCreativeClick(current, part, network)
                    }
                } catch (e: Exception) {
                    Logger.e("Prebid: ", e.message ?: "", e)
                }
            }

            // The adapter keeps no buffer and is always enabled, so flush and setEnabled have
            // nothing to do.
            override fun flush() {}

            override fun getName(): String {
                return "PrebidMonitoring"
            }

            override fun isEnabled(): Boolean {
                return true
            }

            override fun setEnabled(enabled: Boolean) {}
        })
    }

    /**
     * Targeting is set on the calling coroutine before the SDK setup is posted to the UI thread;
     * with no activity it returns without calling either callback.
     */
    suspend fun initializeSdk(serverUrl: String, sendWinNotifAtView: Boolean, onSuccess: () -> Unit, onFailure: (String) -> Unit) {
        val context = AdmonMediationSettings.instance.activity ?: return
        setTargetingParams()

        context.runOnUiThread {
            // The account id is the game id with "_0" appended, so game 1234 uses "1234_0".
            val actualAccountId = AdmonMediation.instance.admonConfig.gameId().toString() + "_0"
            Logger.d("Feature:", "Prebid: Setting account ID: $actualAccountId")
            PrebidMobile.setPrebidServerAccountId(actualAccountId)
            PrebidMobile.setSendWinUrlAtView(sendWinNotifAtView)

            // Initialization finishes asynchronously: SUCCEEDED calls onSuccess, and any other
            // status calls onFailure with the enum name.
            PrebidMobile.initializeSdk(context, serverUrl) { status ->
                when (status) {
                    InitializationStatus.SUCCEEDED -> onSuccess()
                    else -> onFailure(status.name)
                }
            }
        }
    }

    suspend fun setTargetingParams() {
        try {
            // The device IP address is sent only when consent has been given and the lookup
            // returns a non-empty address.
            if (AdmonMediation.instance.mediation.getConsentStatus()) {
                val ip = MediationUtil.getUserIpAddress()
                if (!ip.isNullOrEmpty()) {
                    TargetingParams.setDeviceIpAddress(ip)
                }
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "Exception setting targeting params: $e", e)
            // A failure here returns early, so the bundle, domain, publisher and store fields
            // below are not set either.
            return
        }
        try {
            val ctx = AdmonMediationSettings.instance.activity ?: return
            TargetingParams.setBundleName(ctx.packageName)
            TargetingParams.setDomain("https://publisher.example/")
            TargetingParams.setPublisherName("Sample Studio")
            // The store URL is built from the package name, so a package such as com.foo.game
            // yields the Play Store details link ending in id=com.foo.game.
            TargetingParams.setStoreUrl("https://play.google.com/store/apps/details?id=${ctx.packageName}")
        } catch (e: Exception) {
            Logger.e("Feature:", "Exception setting targeting params: $e", e)
        }
    }

    /**
     * Relays the app lifecycle to every registered banner view on the UI thread; onAppForeground
     * does the same for the return to the foreground.
     */
    fun onAppBackground() {
        val context = AdmonMediationSettings.instance.activity ?: return
        context.runOnUiThread {
            for (view in bannerViews.values) {
                view.onAppBackground()
            }
        }
    }

    fun onAppForeground() {
        val context = AdmonMediationSettings.instance.activity ?: return
        context.runOnUiThread {
            for (view in bannerViews.values) {
                view.onAppForeground()
            }
        }
    }
}
