package ad.tag

/** Receives the events of a house-ad tag rendered in a WebView. */
interface AdListener {
    fun onEvent(event: AdEvent)
}
