/*
 * Holds one ad's load details in a serializable data class, where only revenue and the banner flag
 * can be changed after creation.
 */
package `in`.mellavo.admon.mediation.max

import kotlinx.serialization.Serializable

/**
 * Width and height default to 0.0, so encoded input without them still decodes.
 */
@Serializable
data class MaxAdInfo(
    val formatLabel: String?, val adUnitId: String, val networkName: String, val networkPlacement: String,
    val placement: String, val waterfallName: String?, val waterfallTestName: String?,
    val waterfallLatency: String?, val waterfallLoadedLatency: String?, val waterfallNetworkResponses: String?,
    val encryptedCpm : String?, val adReviewCreativeId : String?, var revenue: Double, var isFlutterBanner: Boolean,
    val adWidth: Double = 0.0,val adHeight: Double = 0.0)
