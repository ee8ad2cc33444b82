/*
 * Returns fixed placement name lists. The adType must be exactly "INTERSTITIAL" or "BANNER" to get
 * those lists. Any other value, including an unknown or lower-case type, gets the three video
 * names.
 */
package `in`.mellavo.admon.automation

object MediationTestingHelper {
    fun getPlacementNames(adType: String): Array<String> {
        return if (adType == "INTERSTITIAL") {
            arrayOf(
                "INTERSTITIAL", "RV_BACKFILL",
                "interstitial_0", "interstitial_1", "interstitial_2", "interstitial_3"
            )
        } else if (adType == "BANNER") {
            arrayOf(
                "BANNER", "banner_0", "banner_1",
                "banner_2"
            )
        } else {
            arrayOf("VIDEO_1", "VIDEO_2", "VIDEO_3")
        }
    }
}
