/*
 * Builds and starts an Open Measurement session for HTML ad content in a WebView, configured from
 * a JSON string. startSession parses that string, then creates the context, the configuration and
 * the session in turn, logging and stopping at the first null result or IllegalArgumentException.
 * It then registers the view and starts the session if one exists. addObstruction relies on
 * startSession having produced a session; before that, or after a failure, it does nothing.
 */
package app.measurement

import android.view.View
import android.webkit.WebView
import com.draratix.android.sdk.utility.DraraTixLog
import com.iab.omid.library.jungroup.adsession.AdSession
import com.iab.omid.library.jungroup.adsession.AdSessionConfiguration
import com.iab.omid.library.jungroup.adsession.AdSessionContext
import com.iab.omid.library.jungroup.adsession.CreativeType
import com.iab.omid.library.jungroup.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.jungroup.adsession.ImpressionType
import com.iab.omid.library.jungroup.adsession.Owner
import com.iab.omid.library.jungroup.adsession.Partner
import imagecache.getStringOrNull
import org.json.JSONObject

class OpenMeasurementJsAdSession(
    omPartner: Partner,
    sessionData: String
) {
    val partner: Partner = omPartner
    val sessionData: String = sessionData
    var adSession: AdSession? = null

    /**
     * Expects sessionData to hold a boolean forVideo and a customData string read through
     * getStringOrNull; malformed JSON or a missing forVideo throws JSONException out of this
     * method, because only IllegalArgumentException is caught.
     */
    fun startSession(adView: WebView) {
        val sessionJson = JSONObject(sessionData)
        val forVideo = sessionJson.getBoolean("forVideo")
        val customData: String? = sessionJson.getStringOrNull("customData")
        // Media events are declared as owned by JavaScript only for video creatives: forVideo true
        // gives Owner.JAVASCRIPT, and false gives Owner.NONE.
        val requiredMediaEvents = if (forVideo) {
            Owner.JAVASCRIPT
        } else {
            Owner.NONE
        }

        try {
            val adSessionContext = AdSessionContext.createHtmlAdSessionContext(
                partner,
                adView,
                null,
                customData
            )

            if (adSessionContext == null) {
                DraraTixLog.e(
                    "OpenMeasurementJSAdSession",
                    "OM AdSessionContext is null."
                )
            } else {
                val sessionConfig: AdSessionConfiguration? = AdSessionConfiguration.createAdSessionConfiguration(
                    CreativeType.DEFINED_BY_JAVASCRIPT,
                    ImpressionType.DEFINED_BY_JAVASCRIPT,
                    Owner.JAVASCRIPT,
                    requiredMediaEvents,
                    false
                )

                if (sessionConfig == null) {
                    DraraTixLog.e(
                        "OpenMeasurementJSAdSession",
                        "OM AdSessionConfiguration is null."
                    )
                } else {
                    adSession = AdSession.createAdSession(sessionConfig, adSessionContext)

                    if (adSession == null) {
                        DraraTixLog.e(
                            "OpenMeasurementJSAdSession",
                            "OM AdSession is null."
                        )
                    }
                }
            }
        } catch (e: IllegalArgumentException) {
            DraraTixLog.e(
                "OpenMeasurementJSAdSession",
                "Error creating or configuring open measurement ad session: " +
                        e.localizedMessage
            )
        }

        // The safe calls turn both steps into no-ops when no session was created.
        adSession?.registerAdView(adView)

        adSession?.start()
    }

    /**
     * Registers a view that overlays the ad as a friendly obstruction, with no detail reason; an
     * IllegalArgumentException from the library is logged, not thrown.
     */
    fun addObstruction(friendlyObstruction: View, purpose: FriendlyObstructionPurpose) {
        try {
            adSession?.addFriendlyObstruction(
                friendlyObstruction,
                purpose,
                null
            )
        } catch (e: IllegalArgumentException) {
            DraraTixLog.e(
                "OpenMeasurementAdSession",
                "Error registering obstruction with error msg - ${e.localizedMessage}"
            )
        }
    }
}
