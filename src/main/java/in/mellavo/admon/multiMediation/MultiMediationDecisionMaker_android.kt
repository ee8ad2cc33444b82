/*
 * Logs an "ad_impression_shown" Firebase Analytics event with the ad unit id, name, loaded network
 * and revenue, with the revenue written as a string.
 */
package `in`.mellavo.admon.multiMediation

import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.model.adUnitModel.AdUnit

fun sendImpressionInfoToFirebase(adUnit: AdUnit, revenue: Double) {
    // This needs a current activity from the settings; the !! throws if it is null.
    val firebaseAnalytics = FirebaseAnalytics.getInstance(AdmonMediationSettings.instance.activity!!)

    val bundle = Bundle()
    bundle.putString("adunit_id", adUnit.adUnitId)
    bundle.putString("adunit_name", adUnit.name)

    bundle.putString("publisher_revenue", revenue.toString())
    bundle.putString(FirebaseAnalytics.Param.CURRENCY, "")
    bundle.putString("network_name", adUnit.loadedNetwork)
    bundle.putString("precision", "")

    firebaseAnalytics.logEvent("ad_impression_shown", bundle)
}
