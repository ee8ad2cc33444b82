package tracking

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import app.video.omid.TrackingUrlFirer
import org.json.JSONObject

/**
 * Fires a native ad's event trackers (OpenRTB: event 1 impression, 2 viewable; method 1 image
 * pixel, 2 script by URL or as HTML) for the view: the impression ones when [runnable] first
 * runs, the viewable ones once the view is half on screen, checked each second.
 */
class MraidBridge(private val view: WebView, private val eventTrackers: Map<Int, Map<Int, List<String>>>) {
    val handler = Handler(Looper.getMainLooper())
    private var impressionFired = false

    val runnable: Runnable = object : Runnable {
        override fun run() {
            if (!impressionFired) {
                impressionFired = true
                fire(1)
            }
            val rect = Rect()
            if (view.isShown && view.getGlobalVisibleRect(rect) &&
                rect.width() * rect.height() * 2 >= view.width * view.height && view.width > 0
            ) {
                fire(2)
            } else {
                handler.postDelayed(this, 1000)
            }
        }
    }
    val timerRunnable get() = runnable

    private fun fire(event: Int) {
        val trackers = eventTrackers[event] ?: return
        TrackingUrlFirer.fire(trackers[1].orEmpty())
        trackers[2]?.forEach { url ->
            // A native ad's jstracker is HTML with its script tags; a fragment made from it runs them.
            if (url.trimStart().startsWith("<")) view.evaluateJavascript("document.body.appendChild(document.createRange().createContextualFragment(${JSONObject.quote(url)}));", null)
            else view.evaluateJavascript("var s=document.createElement('script');s.src='${url.replace("'", "%27")}';document.body.appendChild(s);", null)
        }
    }
}
