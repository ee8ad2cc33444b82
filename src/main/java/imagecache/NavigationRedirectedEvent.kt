package imagecache

/** The navigation redirected event. */
class NavigationRedirectedEvent(
    /** The redirected url. */
    val url: String,
) : HyprEvent(
    /** The event name. */
    "NAVIGATION_REDIRECTED",
)
