package ad.tag

/** Receives the events of a house-ad tag rendered in a WebView. */
interface AdListener2 {
    fun onEvent(event: AdEvent)
}

/** The tag's config under the name the factory uses. */
typealias AdConfig2 = AdConfig
