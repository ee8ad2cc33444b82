/*
 * Turns the SDK revenue callback for one ad unit into a MaxAds.onRevenuePaid call, preferring an
 * encrypted CPM string over the plain revenue.
 */
package `in`.mellavo.admon.adSources.max

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener

import `in`.mellavo.admon.util.MediationUtil

public class MaxRevenueListener( maxAds : MaxAds,  adUnitName : String) : MaxAdRevenueListener {
    private val adUnitName : String
    override fun onAdRevenuePaid( ad : MaxAd) {
        var revenue : String = ""
        try {
            revenue = ad.getAdValue("encrypted_cpm", "")
        } catch ( ignored : Exception) {
        }
        // If the lookup throws or returns empty, the value counts as non-encrypted. It is then
        // replaced by ad.revenue formatted through MediationUtil.toNonScientificString.
        val isRevenueNonEncrypted : Boolean = revenue.isEmpty()
        if (isRevenueNonEncrypted) {
            revenue = MediationUtil.toNonScientificString(ad.revenue)
        }
        maxAds.onRevenuePaid(adUnitName, ad.revenue, isRevenueNonEncrypted, revenue, ad.format.label, ad.networkName)
    }
    init {
        this.adUnitName = adUnitName
    }
    private val maxAds : MaxAds = maxAds
}
