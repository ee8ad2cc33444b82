/*
 * Logs an ad impression to Firebase Analytics on Android as the actual side of a multiplatform
 * declaration: it takes the activity held by AndroidData, packs ad unit fields and revenue into a
 * bundle, and sends one event.
 */
package `in`.mellavo.admon.multiMediation.placementController

import android.app.Activity
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import `in`.mellavo.admon.AndroidData
import `in`.mellavo.admon.model.adUnitModel.AdUnit

actual fun sendImpressionInfoToFirebase(adUnit: AdUnit, publisherRevenue: Double){

    // The !! throws if AndroidData has no activity yet, so this must run only after that context
    // is stored.
    val activity: Activity = AndroidData.context!!
    val analytics = FirebaseAnalytics.getInstance(activity)

    val bundle = Bundle().apply {
        putString("adunit_id", adUnit.adUnitId)
        putString("adunit_name", adUnit.name)
        // Revenue is sent as text, e.g. 0.0015 becomes "0.0015".
        putString("publisher_revenue", publisherRevenue.toString())
        putString("currency", "")
        putString("network_name", adUnit.networkServed)
        putString("precision", "")
    }
    
    analytics.logEvent("ad_impression_shown", bundle)
    
}
