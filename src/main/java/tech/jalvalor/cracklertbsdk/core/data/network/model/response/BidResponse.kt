package tech.jalvalor.cracklertbsdk.core.data.network.model.response

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The bid server's answer: the winning price and its markup (VAST XML, HTML or native JSON),
 * how long it stays valid (seconds), its size, and the URLs to ping as the ad is seen.
 */
@Serializable
class BidResponse(
    val price: Double = 0.0,
    val cur: String = "USD",
    val adm: String = "",
    val expiryTime: Int = 3600,
    val logEnabled: Int = 0,
    val demandPartner: String = "",
    val creativeWidth: Int = 0,
    val creativeHeight: Int = 0,
    val impressionTracker: String? = null,
    val clickTracker: String? = null,
    val viewabilityUrl: String? = null,
    val rewardedUrl: String? = null,
    val firstQuarterTracker: String? = null,
    val secondQuarterTracker: String? = null,
    val thirdQuarterTracker: String? = null,
    val fourthQuarterTracker: String? = null,
    val customParams: JsonObject? = null,
)
