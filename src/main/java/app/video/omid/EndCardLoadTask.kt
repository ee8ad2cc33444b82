/*
 * Shows the end card once the video ends. The view becomes visible and closes the ad when clicked.
 * An HTML template is read from the app assets, and its placeholder element is swapped for an
 * image, an iframe or raw HTML, depending on which end card fields are set. The result is loaded
 * into the video's web view. A failure, or a static image that is neither stored locally nor
 * cached, finishes the video instead.
 */
package app.video.omid

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import java.util.concurrent.CopyOnWriteArrayList
import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo

class EndCardLoadTask(
    private val endCardView: ImageView,
    private val video: ShowFullScreenVideo
) {

    companion object {
        /**
         * A closeLinear event is added with the current time before the list is copied, so the
         * listener always receives it as the last entry.
         */
        fun onCloseClick(video: ShowFullScreenVideo, view: View?) {
            video.trackingEvents.add(
                Pair(
                    System.currentTimeMillis(),
                    "closeLinear"
                )
            )
            // Reports the recorded events to the listener and starts a new event list
            val trackingEvents = ArrayList<Pair<Long, String>>(video.trackingEvents)
            video.trackingEvents = CopyOnWriteArrayList()
            ShowFullScreenVideo.adListener?.onTrackingEvents(trackingEvents)
            video.finish()
        }
    }

    fun execute() {
        var html: String
        try {
            endCardView.visibility = View.VISIBLE
            endCardView.setOnClickListener { onCloseClick(video, it) }
            html = video.assets.open(
                "video_ad_ec.html"
            ).bufferedReader().use { it.readText() }
        } catch (throwable: Throwable) {
            // Without the template there is nothing to show, so the video is finished and no
            // replacement is tried.
            video.finish()
            return
        }
        try {
            // The static image branch needs a non-empty MIME type listed in VastDefaults.typeOrder
            // and a non-empty static URL. An empty MIME type, for example, falls through to the
            // iframe check and then the HTML check.
            if (video.endCardMimeType != "" && VastDefaults.typeOrder
                    .contains(video.endCardMimeType)
                && video.endCardStaticUrl != ""
            ) {
                // A local copy of the image is preferred. Otherwise the remote URL is used only
                // when the cached flag is set, and if it is not set the video finishes without
                // loading anything.
                val url = if (video.localEndCardUrl != "") {
                    video.localEndCardUrl
                } else {
                    if (video.cached.get()) video.endCardStaticUrl
                    else {
                        video.finish()
                        return
                    }
                }
                // The URL is HTML-escaped for the src attribute. The search text must match the
                // template's placeholder exactly, or replace leaves the HTML unchanged.
                html = html.replace(
                    "<CompType id=\"endCardImg\" src=\"END_CARD_IMG\" " +
                            "alt=\"\" />", """
                    <img id="endCardImg" src="${TextUtils.htmlEncode(url)}" alt="" > </img>
                """.trimIndent()
                )
            } else if (video.endCardIframeUrl != "") {
                html = html.replace(
                    "<CompType id=\"endCardImg\" src=\"END_CARD_IMG\" " +
                            "alt=\"\" />",
                    "<iframe id=\"endCardImg\" src=\"${TextUtils.htmlEncode(video.endCardIframeUrl)}\" alt=\"\" > </iframe> ".trimIndent()
                )
            } else if (video.endCardHtmlUrl != "") {
                // This field's content replaces the placeholder as-is, without escaping.
                html = html.replace(
                    "<CompType id=\"endCardImg\" src=\"END_CARD_IMG\" " +
                            "alt=\"\" />", video.endCardHtmlUrl
                )
            }
            var data = html.replace(
                "mraid.js", "file:///android_asset/mraid.js"
            )
            // When cached, the remote icon URL fills PRIVACY_IMG; otherwise the local icon path
            // does.
            data = if (video.cached.get()) {
                data.replace(
                    "PRIVACY_IMG", video.iconResourceUrl
                )
            } else {
                data.replace(
                    "PRIVACY_IMG", video.localIconUrl
                )
            }
            // With the assets base URL, relative paths in the template resolve against the app
            // assets. With no web view, nothing loads and no error is raised.
            video.webView?.loadDataWithBaseURL(
                "file:///android_asset/", data, "text/html",
                "UTF-8", null
            )
        } catch (throwable: Throwable) {
            video.finish()
        }
    }
}
