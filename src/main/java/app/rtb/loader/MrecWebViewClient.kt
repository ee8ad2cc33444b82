/*
 * Handles page events for the MREC ad's WebView, using needValidEventTracker to tell two phases
 * apart. While it is false, a finished page marks the video ready, starts the event-tracker
 * runnable and the readiness poller, and opens a fresh OMID session. Once it is true, the page is
 * treated as the end card: its creativeView trackers fire, MRAID ready and state events are sent,
 * and mraidReady is set. Link clicks are intercepted only in the end-card phase. They fire click
 * trackers only after mraidReady has been set.
 */
package app.rtb.loader

import android.graphics.Bitmap
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient
import app.video.omid.TrackingUrlFirer
import polling.PageReadyPoller
import com.iab.omid.library.crackletech.Omid
import com.iab.omid.library.crackletech.adsession.AdEvents
import com.iab.omid.library.crackletech.adsession.AdSession
import com.iab.omid.library.crackletech.adsession.media.InteractionType
import com.iab.omid.library.crackletech.adsession.media.MediaEvents
import com.iab.omid.library.crackletech.adsession.media.Position
import com.iab.omid.library.crackletech.adsession.media.VastProperties
import io.embrace.android.embracesdk.internal.instrumentation.bytecode.WebViewClientBytecodeEntrypoint
import tracking.MraidBridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import state.AdLoadState
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo

/**
 * Page-load callbacks for the ad [WebView]: the first load starts the view
 * tracker, readiness polling and the OMID session; the end card load fires its
 * creativeView trackers and the MRAID ready events.
 */
internal class MrecWebViewClient(
    private val video: CrackleRtbMrecVideo,
) : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        try {
            if (!video.needValidEventTracker.get()) {
                video.isReady.set(true)
                // timer stays null when there are no event trackers, and then nothing is posted. A
                // null view makes view!! throw into the outer catch.
                video.timer = video.eventTrackers?.let {
                    MraidBridge(view!!, it)
                }
                video.timer?.let { it.handler.post(it.runnable) }

                val adContainerReadyCallback: PageLoadCallback =
                    PageLoadCallback(video)
                // Polls video.webView rather than the view argument, waiting up to 2000 ms before
                // PageLoadCallback is reached.
                val pageReadyPoller = PageReadyPoller(
                    webView = video.webView!!,
                    callback = adContainerReadyCallback,
                    maxWaitMs = 2000
                )
                pageReadyPoller.start()

                // OMID setup runs in a separate main-thread coroutine, so onPageFinished returns
                // before the session starts. Errors inside it are dropped and never reach the
                // listener.
                CoroutineScope(Dispatchers.Main).launch {
                    try {
                        if (Omid.isActive()) {
                            if (video.partner != null) {
                                if (video.adSession != null) {
                                    video.adSession = null
                                }
                                // Each finished ad page replaces any previous session. The view is
                                // registered and the event objects are created before start(), and
                                // loaded() is sent last.
                                video.adSession = AdSession.createAdSession(
                                    video.adSessionConfiguration,
                                    video.adSessionContext,
                                )
                                video.adSession?.registerAdView(video.webView)
                                video.adEvents =
                                    AdEvents.createAdEvents(video.adSession)
                                video.mediaEvents =
                                    MediaEvents.createMediaEvents(video.adSession)
                                video.adSession?.start()
                                // Marked as not auto-playing, with a standalone position.
                                val vastProperties = VastProperties
                                    .createVastPropertiesForNonSkippableMedia(
                                        false,
                                        Position.STANDALONE,
                                    )
                                video.adEvents?.loaded(vastProperties)
                            }
                        }
                    } catch (_: Throwable) {
                    }
                }
            } else {
                // This flag gates click tracking in shouldOverrideUrlLoading.
                video.mraidReady.set(true)
                // Keeps only the "creativeView" entry and flattens its URL lists. The result is
                // null when the creative or its tracking URLs are missing, and then nothing fires.
                val creativeView =
                    video.vastAd?.creative?.trackingUrls?.filterKeys {
                        it == "creativeView"
                    }
                if (creativeView != null) {
                    TrackingUrlFirer.fire(creativeView.values.flatten())
                }

                // Only the first click end card is consulted.
                val clickEndCardEvents =
                    video.clickEndCards?.getOrNull(index = 0)?.trackingUrls?.filterKeys {
                        it == "creativeView"
                    }
                if (clickEndCardEvents != null) {
                    TrackingUrlFirer.fire(clickEndCardEvents.values.flatten())
                }

                val cpmImpressionRecord = Pair(System.currentTimeMillis(), "creativeView")
                video.trackingEvents.add(cpmImpressionRecord)
                video.bannerAdState = AdLoadState.DEFAULT
                // The ready event goes first, then the state change, with bannerAdState (DEFAULT)
                // written into the string.
                video.mraidBridge?.evaluate("fireMraidReadyEvent")
                video.mraidBridge?.evaluate("fireMraidStateChangeEvent?newAdState=${video.bannerAdState}")
            }
        } catch (e: Throwable) {
            // Failures in the end-card phase are not reported.
            if (!video.needValidEventTracker.get()) {
                val stackTraceString = e.stackTrace.joinToString(separator = "\n")
                video.listener?.onAdFailedToDisplay("${e.message}\n$stackTraceString")
            }
        } finally {
            // The base handler runs even after an error.
            super.onPageFinished(view, url)
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        WebViewClientBytecodeEntrypoint.onPageStarted(url)
    }

    override fun onRenderProcessGone(
        view: WebView?,
        detail: RenderProcessGoneDetail?,
    ): Boolean {
        // Destroying the view and returning true tells the WebView the renderer crash was handled,
        // so the app process is not killed.
        view?.destroy()
        return true
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        url: String?,
    ): Boolean {
        // Null or empty URLs, and any URL in the ad-page phase, get default handling.
        if (url == null || url == "") {
            return super.shouldOverrideUrlLoading(view, url)
        }
        if (!video.needValidEventTracker.get()) {
            return super.shouldOverrideUrlLoading(view, url)
        }

        // In the end-card phase every navigation opens through the video and signals MRAID "open".
        // Returning true stops the WebView from navigating itself.
        video.openUrl(url)
        video.mraidBridge?.evaluate("open")
        // Click trackers, the clickEndCard record and the OMID click are sent only after the end
        // card page has finished loading.
        if (video.mraidReady.get()) {
            video.clickEndCards?.getOrNull(index = 0)?.let {
                TrackingUrlFirer.fire(it.clickTrackers)
            }
            val cpmImpressionRecord = Pair(System.currentTimeMillis(), "clickEndCard")
            video.trackingEvents.add(cpmImpressionRecord)

            CoroutineScope(Dispatchers.Main).launch {
                try {
                    video.mediaEvents?.adUserInteraction(InteractionType.CLICK)
                } catch (_: Throwable) {
                }
            }
        }
        return true
    }
}
