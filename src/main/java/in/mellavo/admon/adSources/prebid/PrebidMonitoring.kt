/*
 * Holds no state, so its hooks can be called in any order by whichever component sees a Prebid
 * banner event. Each hook puts its arguments into fixed positional slots of trackCounter after the
 * shared category, the banner format and an event name, so the slot order decides how the reports
 * read them.
 */
package `in`.mellavo.admon.adSources.prebid

import `in`.mellavo.admon.AdmonMediation

/**
 * Analytics hooks for Prebid banner events, one method per event,
 * each reported through the admon tracking counter.
 */
class PrebidMonitoring {

    fun onCreativeRequest(configId: String, extras: String) {
        AdmonMediation.instance.admonConfig.trackCounter(
            "ad_tracking_admon_prebid", "banner", "prebid_ack_request",
            "", "", configId, extras, "", ""
        )
    }

    fun onCreativeLoad(loadTime: String, creativeId: String) {
        AdmonMediation.instance.admonConfig.trackCounter(
            "ad_tracking_admon_prebid", "banner", "prebid_ack_load",
            "", "", creativeId, loadTime, "", ""
        )
    }

    /**
     * Click reports put browserType in the slot the other hooks use for an id, and put loadTime
     * last, after failedClick.
     */
    fun onCreativeClick(loadTime: String, browserType: String, failedClick: String) {
        AdmonMediation.instance.admonConfig.trackCounter(
            "ad_tracking_admon_prebid", "banner", "prebid_ack_clicked",
            "", "", browserType, "", failedClick, loadTime
        )
    }

    fun onCreativeImpression(adUnitId: String) {
        AdmonMediation.instance.admonConfig.trackCounter(
            "ad_tracking_admon_prebid", "banner", "prebid_ack_display",
            "", "", adUnitId, "", "", ""
        )
    }

    /**
     * Price and currency are joined as price@currency, so 0.42 and USD give 0.42@USD; the
     * winning-bid flag and the bidder come right after the event name.
     */
    fun onCreativeBidResponse(bidder: String, bidPrice: String, currency: String, latency: String, isWinningBid: String) {
        AdmonMediation.instance.admonConfig.trackCounter(
            "ad_tracking_admon_prebid", "banner", "prebid_ack_bid_response",
            isWinningBid, bidder, "$bidPrice@$currency", latency, "", ""
        )
    }

    fun onWinNotification(bidder: String, nurl: String, sent: String) {
        AdmonMediation.instance.admonConfig.trackCounter(
            "ad_tracking_admon_prebid", "banner", "win_notification",
            "", "", bidder, sent, "", ""
        )
    }
}
