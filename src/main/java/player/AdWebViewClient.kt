package player

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo

/**
 * The video player page's client: once the page is up the ad is viewable; if the video at
 * [videoUrl] cannot load, or the page's renderer dies, the ad fails and the player closes.
 */
class AdWebViewClient(private val video: ShowFullScreenVideo, private val videoUrl: String) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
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
