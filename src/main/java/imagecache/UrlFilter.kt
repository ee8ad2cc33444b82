package imagecache

/** Asks the core script what to do with URLs that a hosted page loads, downloads or opens. */
interface UrlFilter {
    fun shouldRedirectURL(url: String, mimeType: String): HyprEvent
    fun onUrlNavigationAttempt(isMainFrame: Boolean, url: String): HyprEvent
    fun onWindowOpenAttempt(url: String): String?
}
