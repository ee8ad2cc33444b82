/*
 * Holds the details of a winning prebid bid, which PrebidAds stores on the ad unit and joins into
 * its prebidInfo string. The companion provides an all-empty instance and a factory that replaces
 * every string failing MediationUtil.isValidString with an empty string, while the three
 * URL-presence flags are kept exactly as passed.
 */
package `in`.mellavo.admon.adSources.prebid

import `in`.mellavo.admon.util.MediationUtil

data class PrebidData(
    val winningBidder: String,
    val adDomain: String,
    val creativeId: String,
    val cat: String,
    val dimensions: String,
    val cpm: String,
    val nurlPresent: Boolean,
    val burlPresent: Boolean,
    val lurlPresent: Boolean,
) {
    companion object {
        val EMPTY = PrebidData("", "", "", "", "", "", false, false, false)

        fun validated(
            winningBidder: String,
            adDomain: String,
            creativeId: String,
            cat: String,
            dimensions: String,
            cpm: String,
            nurlPresent: Boolean,
            burlPresent: Boolean,
            lurlPresent: Boolean,
        ): PrebidData {
            // This local extension shadows Kotlin's standard orEmpty inside the function, so each
            // call below applies the validity check instead of a null check.
            fun String.orEmpty() = if (MediationUtil.isValidString(this)) this else ""
            return PrebidData(
                winningBidder = winningBidder.orEmpty(),
                adDomain = adDomain.orEmpty(),
                creativeId = creativeId.orEmpty(),
                cat = cat.orEmpty(),
                dimensions = dimensions.orEmpty(),
                cpm = cpm.orEmpty(),
                nurlPresent = nurlPresent,
                burlPresent = burlPresent,
                lurlPresent = lurlPresent,
            )
        }
    }
}
