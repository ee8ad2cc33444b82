package player

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.iab.omid.library.crackletech.Omid
import com.iab.omid.library.crackletech.adsession.AdEvents
import com.iab.omid.library.crackletech.adsession.AdSession
import com.iab.omid.library.crackletech.adsession.media.MediaEvents
import com.iab.omid.library.crackletech.adsession.media.Position
import com.iab.omid.library.crackletech.adsession.media.VastProperties
import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo

/**
 * The video player page's client: once the page is up the ad is viewable and its OM session
 * starts (the player's media events go to it); if the video at [videoUrl] cannot load, or the
 * page's renderer dies, the ad fails and the player closes.
 */
class AdWebViewClient(private val video: ShowFullScreenVideo, private val videoUrl: String) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        if (video.adSession == null && Omid.isActive() && video.partner != null) {
            // OM failures never stop the ad.
            runCatching {
                video.adSession = AdSession.createAdSession(video.adSessionConfiguration, video.adSessionContext).apply {
                    registerAdView(video.webView)
                    video.adEvents = AdEvents.createAdEvents(this)
                    video.mediaEvents = MediaEvents.createMediaEvents(this)
                    start()
                }
                video.adEvents?.loaded(VastProperties.createVastPropertiesForSkippableMedia(video.offsetTime.toFloat(), true, Position.STANDALONE))
            }
        }
        ShowFullScreenVideo.adListener?.onAdViewabilityGenerated()
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        if (request?.url?.toString() == videoUrl) {
            ShowFullScreenVideo.adListener?.onError(405, "Video load error: ${error?.description}")
            video.finish()
        }
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        ShowFullScreenVideo.adListener?.onError(900, "Render process gone")
        video.finish()
        return true
    }
}
