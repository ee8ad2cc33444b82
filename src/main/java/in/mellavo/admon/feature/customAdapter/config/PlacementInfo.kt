/*
 * Parses one "network::placementId::cpm" string into its three fields; for example, "x::y::1.5"
 * gives x, y and 1.5.
 */
package `in`.mellavo.admon.feature.customAdapter.config

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.tracking.TrackingManager

class PlacementInfo(placementInfo: String) {
    var networkName = ""
        private set
    var placementId = ""
        private set
    var cpm = 0.0
        private set

    init {
        val splitArr = placementInfo.split("::")

        // A wrong part count is tracked and marked by cpm -1.0, while a valid count with a bad
        // number, such as an empty last part, resets to cpm 0.0 and is logged.
        if (splitArr.size != 3) {
            networkName = ""
            placementId = ""
            cpm = -1.0
            TrackingManager.instance.track(
                "ad_tracking_dev",
                "ps_custom_adapter",
                "incorrect_placement_info",
                placementInfo,
                "",
                "",
                ""
            )
        } else {
            try {
                networkName = splitArr[0]
                placementId = splitArr[1]
                cpm = splitArr[2].toDouble()
            } catch (e: Exception) {
                networkName = ""
                placementId = ""
                cpm = 0.0
                AdmonMediation.instance.admonConfig.logException(Exception("mediation log: max: customAdapter: error in reading the placementInfo for $placementInfo and error is: $e"))
            }
        }
    }
}
