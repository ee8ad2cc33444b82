/*
 * Turns each finished page load into a started Open Measurement session, MRAID ready and state
 * events and an onAdDisplayed callback, and opens any navigation the page attempts through an
 * external intent. On page finish it also starts PageReadyPoller with BannerPollTask at a one
 * second interval, and creates and posts an MraidBridge when event trackers are set.
 */
package app.banner

import polling.PageReadyPoller
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import bidding.BidService
import com.iab.omid.library.crackletech.Omid
import com.iab.omid.library.crackletech.adsession.AdEvents
import com.iab.omid.library.crackletech.adsession.AdSession
import com.iab.omid.library.crackletech.adsession.AdSessionConfiguration
import com.iab.omid.library.crackletech.adsession.AdSessionContext
import com.iab.omid.library.crackletech.adsession.CreativeType
import com.iab.omid.library.crackletech.adsession.ImpressionType
import com.iab.omid.library.crackletech.adsession.Owner
import com.iab.omid.library.crackletech.adsession.Partner
import tracking.MraidBridge
import state.AdLoadState

internal class BannerWebViewClient(
    private val webView: BannerWebView,
    private val context: Context
) : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        try {
            // When the SDK is inactive, no session is created, but the poller and bridge below
            // still start.
            if (Omid.isActive()) {
                val frameId = "crackletech"
                val version = "1.5.2"

                val partner = Partner.createPartner(frameId, version)
                if (partner != null) {
                    // HTML display creative whose impression counts from the start of rendering
                    // and is owned natively, with no media events owner.
                    val adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
                        CreativeType.HTML_DISPLAY,
                        ImpressionType.BEGIN_TO_RENDER,
                        Owner.NATIVE,
                        Owner.NONE,
                        false
                    )

                    // Create session context using the injected JavaScript library
                    val adSessionContext =
                        AdSessionContext.createHtmlAdSessionContext(partner, webView, "", null)

                    // Each page finish ends and replaces the session from an earlier load.
                    if (webView.adSession != null) {
                        webView.adSession?.finish()
                        webView.adSession = null
                    }

                    // Create the AdSession with the provided context
                    webView.adSession = AdSession.createAdSession(adSessionConfiguration, adSessionContext)

                    // Register AdView to enable viewability tracking
                    webView.adSession?.registerAdView(webView)

                    // Start the session (initiates OMID tracking)
                    webView.adSession?.start()

                    // Tracking ad events (impression, clicks, etc.)
                    webView.adEvents = AdEvents.createAdEvents(webView.adSession)
                    // Both events are sent right after start, so the impression is recorded at
                    // page finish and not on a later visibility check.
                    webView.adEvents?.loaded() // Indicate ad is loaded
                    webView.adEvents?.impressionOccurred() // Track immediate impression
                }
            }
            (PageReadyPoller(
                webView,
                BannerPollTask(webView),
                1000L
            )).start()

            // Reassigned on every page finish; it is null when no trackers were set, which makes
            // the post below do nothing.
            webView.mraidHelper = webView.eventTrackers?.let {
                MraidBridge(view!!,it)
            }

            webView.mraidHelper?.handler?.post(webView.mraidHelper!!.runnable)

        } catch (e: Throwable) {
            BidService.logError(webView.scriptInjected.get().toString(), e.toString(), "OMID_BANNER_EXCEPTION")
        }
        // These steps run outside the try, so the page hears ready and DEFAULT even when the setup
        // above failed.
        webView.bannerAdState = AdLoadState.DEFAULT
        webView.mraidBridge.sendEvent("fireMraidReadyEvent")
        webView.mraidBridge.sendEvent("fireMraidStateChangeEvent?newAdState=${webView.bannerAdState}")
        webView.listener?.onAdDisplayed()
    }

    /**
     * Every navigation counts as a click and is consumed by returning true, so the WebView never
     * leaves the ad page. The URL opens externally only while externalOpenAllowed is true.
     */
    @Deprecated("Deprecated in Java")
    override
            /**
             * @deprecated Deprecated in Java
             */
    fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        webView.listener?.onAdClicked()
        try {
            if (webView.externalOpenAllowed.get()) {
                val uri = Uri.parse(url)
                if (uri != null) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = uri
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context?.startActivity(intent)
                    // Sent only after startActivity returned without throwing.
                    webView.mraidBridge.sendEvent("open")
                }
            }
        } catch (e: Throwable) {
            BidService.logError(webView.scriptInjected.get().toString(), e.toString(), "CLICK_BANNER_EXCEPTION")
        }
        return true
    }


}
