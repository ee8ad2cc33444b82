/*
 * Adapts AdListener's single onEvent into three optional callbacks with empty defaults, so a
 * subclass overrides only the ones it needs. AdDataReceived and ResponseReceived events are
 * dropped.
 */
package ad.tag

abstract class BaseAdListener : AdListener {
    open fun onAdLoaded(loadedAd: LoadedAd) {}

    open fun onAdError(reason: String) {}

    open fun onAdClicked(url: String) {}

    override fun onEvent(event: AdEvent) {
        when (event) {
            is AdEvent.AdLoaded -> onAdLoaded(event.loadedAd)
            is AdEvent.AdFailed -> onAdError(event.reason)
            is AdEvent.AdClicked -> onAdClicked(event.url)
            is AdEvent.AdDataReceived, is AdEvent.ResponseReceived -> Unit
        }
    }
}
