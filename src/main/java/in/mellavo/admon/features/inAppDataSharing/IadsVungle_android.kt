/*
 * Android implementation of setDataToVungleSdk: it forwards the selected entries of the computed
 * map to the Vungle SDK's first-party revenue data. It does nothing if the SDK is not initialized.
 */
package `in`.mellavo.admon.features.inAppDataSharing

import com.vungle.ads.VungleAds

// Passes the requested first party revenue fields on to the Vungle SDK
actual fun setDataToVungleSdk(vungleData : Map<String, String>, vungleKeys: String) {
    if(!VungleAds.isInitialized()) return
    // vungleKeys is an underscore-separated list such as "vn1_vn3_vn7". Only the listed fields are
    // set, and unknown tokens are ignored.
    for (s in vungleKeys.split("_")) {
        when (s) {
            "vn1" -> {
                // Any value other than exactly "1" counts as false.
                val is1Purchaser = vungleData[s]!! == "1"
                VungleAds.firstPartyData.revenue.setIsUserAPurchaser(is1Purchaser)
            }

            "vn2" -> {
                val is1Subscriber = vungleData[s]!! == "1"
                VungleAds.firstPartyData.revenue.setIsUserASubscriber(is1Subscriber)
            }

            "vn3" -> {
                // A listed key that is missing from the map or not numeric throws here. This
                // function has no catch of its own, so calculateData's handler logs the error and
                // the fields after it stay unset.
                val value = vungleData[s]!!.toFloat()
                VungleAds.firstPartyData.revenue.setLast7DaysUserPltvUsd(value)
            }

            "vn4" -> {
                val value = vungleData[s]!!.toFloat()
                VungleAds.firstPartyData.revenue.setLast30DaysUserPltvUsd(value)
            }

            "vn5" -> {
                val value = vungleData[s]!!.toFloat()
                VungleAds.firstPartyData.revenue.setLast7DaysTotalSpendUsd(value)
            }

            "vn6" -> {
                val value = vungleData[s]!!.toFloat()
                VungleAds.firstPartyData.revenue.setLast30DaysTotalSpendUsd(value)
            }

            "vn7" -> {
                val value = vungleData[s]!!.toFloat()
                VungleAds.firstPartyData.revenue.setTotalEarningsUsd(value)
            }
        }
    }
}
