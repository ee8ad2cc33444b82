package app.video.omid

import bidding.BidService
import tech.jalvalor.cracklertbsdk.vast.VastKeyValue

/**
 * Pings an ad's tracking URLs (VAST events, clicks, impressions). Error URLs get the VAST error
 * code in place of their [ERRORCODE] macro.
 */
object TrackingUrlFirer {
    fun fire(urls: List<String?>?, errorCode: Int? = null) {
        urls?.forEach { url ->
            if (!url.isNullOrBlank()) BidService.pingUrl(if (errorCode == null) url else url.replace("[ERRORCODE]", errorCode.toString()))
        }
    }

    fun fireTrackers(urls: List<String?>?) = fire(urls)
    fun fireErrorTrackers(urls: List<String?>?, errorCode: Int) = fire(urls, errorCode)
    fun fireImpressionTrackers(urls: List<String?>?) = fire(urls)
    fun fireImpression(urls: List<String?>?) = fire(urls)
    fun fireImpressions(impressions: List<VastKeyValue>?) = fire(impressions?.map { it.value })
}
