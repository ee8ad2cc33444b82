/*
 * Receives paid-revenue events from AppLovin MAX and reports them to MaxAds. It prefers the ad's
 * "encrypted_cpm" value when one is present and otherwise falls back to the revenue as a plain
 * decimal string. The event is passed on only when the ad unit id maps to a known ad unit.
 */
package `in`.mellavo.admon.adSources.max

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.MediationUtil

internal class RevenueListener(private val maxAds: MaxAds) : MaxAdRevenueListener {
    override fun onAdRevenuePaid(ad: MaxAd) {
        var purchaseData = ""
        var bUnencrypted: Boolean
        try {
            purchaseData = ad.getAdValue("encrypted_cpm", "")
        } catch (e: Exception) {
            // no encrypted value available; the reported revenue is used below
        }
        // bUnencrypted is false only when a non-empty encrypted value was read. Otherwise
        // purchaseData holds the revenue text from MediationUtil.toNonScientificString and the
        // flag is true.
        if (purchaseData.isNotEmpty()) {
            bUnencrypted = false
        } else {
            purchaseData = MediationUtil.toNonScientificString(ad.revenue)
            bUnencrypted = true
        }
        val _adUnit = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitId(ad.adUnitId) ?: return
        // The numeric ad.revenue is always passed alongside purchaseData, whichever form
        // purchaseData took.
        maxAds.onRevenuePaid(_adUnit.name, ad.revenue, bUnencrypted, purchaseData, ad.format.label, ad.networkName)
    }

}
