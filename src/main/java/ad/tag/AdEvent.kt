/*
 * Closed set of ad outcomes: the raw response summary, each indexed ad's parsed data, a loaded ad,
 * a failure reason or a clicked link.
 */
package ad.tag

sealed class AdEvent {
    data class ResponseReceived(
        val status: String,
        val reason: String,
        val tracking: String,
        val inventory: String
    ) : AdEvent()
    
    data class AdDataReceived(
        val index: Int,
        val metadata: AdMetadata,
        val status: String,
        val reason: String
    ) : AdEvent()
    
    data class AdLoaded(val loadedAd: LoadedAd) : AdEvent()
    
    data class AdFailed(val reason: String) : AdEvent()
    
    data class AdClicked(val url: String) : AdEvent()
}
