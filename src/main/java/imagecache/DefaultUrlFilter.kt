/*
 * Implements UrlFilter by publishing each URL decision as a named event through the delegated
 * EventPublisher. Each method sends a small map of the call's arguments. The navigation and
 * redirect answers are strings parsed by HyprEventParser into a HyprEvent. The window-open answer
 * is returned as the raw, possibly null string. The coroutine scope comes in by delegation.
 */
package imagecache

import app.events.EventPublisher
import com.draratix.android.sdk.utility.DraraTixLog
import kotlinx.coroutines.CoroutineScope

class DefaultUrlFilter(
    private val eventPublisher: EventPublisher,
    private val scope: CoroutineScope
) : EventPublisher by eventPublisher, CoroutineScope by scope, UrlFilter {
    override fun shouldRedirectURL(url: String, mimeType: String): HyprEvent {
        val data = mapOf(
            "url" to url,
            "mimeType" to mimeType
        )
        // The cast requires the publisher to answer with a non-null String; Kotlin's `as String`
        // throws on null or any other type.
        val action = publishEvent("shouldRedirectURL", data) as String
        val event: HyprEvent = HyprEventParser.parse(action)
        DraraTixLog.d("DefaultURLFilter", "shouldRedirectURL returned with " + event.value)
        return event
    }

    override fun onUrlNavigationAttempt(isMainFrame: Boolean, url: String): HyprEvent {
        val data = mapOf(
            "url" to url,
            "isMainFrame" to isMainFrame
        )
        val action = publishEvent(
            "urlNavigationAttempt",
            data
        ) as String
        val event: HyprEvent = HyprEventParser.parse(action)
        DraraTixLog.d("DefaultURLFilter", "urlNavigationAttempt returned with " + event.value)
        return event
    }

    /**
     * There is no parsing here, so a null answer passes straight through.
     */
    override fun onWindowOpenAttempt(url: String): String? {
        val data = mapOf("url" to url)
        return publishEvent(
            "windowOpenAttempt",
            data
        ) as String?
    }
}
