/*
 * Handles the full-screen HTML ad's WebView. The first finished page reports the ad as displayed
 * and, when OM SDK is active, starts a measurement session on the view and fires its loaded and
 * impression events. The session and events are stored on the activity. Each URL the page tries to
 * load is reported as a click, opened outside, and announced to the page with an "open" event.
 */
package fullscreen

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import com.iab.omid.library.crackletech.Omid
import com.iab.omid.library.crackletech.adsession.AdEvents
import com.iab.omid.library.crackletech.adsession.AdSession
import com.iab.omid.library.crackletech.adsession.AdSessionConfiguration
import com.iab.omid.library.crackletech.adsession.AdSessionContext
import com.iab.omid.library.crackletech.adsession.CreativeType
import com.iab.omid.library.crackletech.adsession.ImpressionType
import com.iab.omid.library.crackletech.adsession.Owner
import com.iab.omid.library.crackletech.adsession.Partner
import tech.jalvalor.cracklertbsdk.ShowFullScreenStatic

/**
 * The HTML ad's client: a finished page is the ad shown (and, with OM SDK active, measured);
 * every navigation from the ad is a click, opened outside the app.
 */
class AdWebViewClient(private val activity: ShowFullScreenStatic) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // getAndSet lets only the first finished page count, so a later load that finishes does
        // not report a second display.
        if (activity.isRendered.getAndSet(true)) return
        ShowFullScreenStatic.errorListener?.onAdDisplayed()
        // runCatching swallows any OM SDK failure; the ad stays on screen, unmeasured, and no
        // viewability event is sent.
        runCatching {
            if (Omid.isActive() && view != null) {
                // An HTML display creative whose impression counts from the start of rendering,
                // with native ownership of impressions and no owner for media events.
                val configuration = AdSessionConfiguration.createAdSessionConfiguration(
                    CreativeType.HTML_DISPLAY, ImpressionType.BEGIN_TO_RENDER, Owner.NATIVE, Owner.NONE, false
                )
                val context = AdSessionContext.createHtmlAdSessionContext(Partner.createPartner("crackletech", "1.5.2"), view, "", null)
                activity.adSession = AdSession.createAdSession(configuration, context).apply {
                    registerAdView(view)
                    start()
                }
                activity.adEvents = AdEvents.createAdEvents(activity.adSession).apply {
                    loaded()
                    impressionOccurred()
                }
                ShowFullScreenStatic.errorListener?.onAdViewabilityGenerated()
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        ShowFullScreenStatic.errorListener?.onAdClicked()
        runCatching {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            activity.webViewHelper?.sendEvent("open")
        }
        // Returning true keeps the WebView on the ad page, even when starting the outside activity
        // failed.
        return true
    }
}
