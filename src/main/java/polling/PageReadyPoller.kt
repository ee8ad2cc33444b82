package polling

import android.os.Handler
import android.os.Looper
import android.webkit.WebView

/**
 * Asks the page in [webView] every 100 ms whether it has finished loading, and runs [callback]
 * once it has, or once [maxWaitMs] has passed.
 */
class PageReadyPoller(private val webView: WebView, private val callback: Runnable, private val maxWaitMs: Long) {
    private val handler = Handler(Looper.getMainLooper())
    private var done = false
    private var waited = 0L

    fun start() = poll()

    private fun poll() {
        if (done) return
        if (waited >= maxWaitMs) return finish()
        runCatching {
            webView.evaluateJavascript("document.readyState") { state -> if (state?.contains("complete") == true) finish() }
        }
        waited += 100
        handler.postDelayed({ poll() }, 100)
    }

    private fun finish() {
        if (done) return
        done = true
        callback.run()
    }
}
