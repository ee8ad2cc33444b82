/*
 * Starts a JavaScript Open Measurement ad session on the controller's web view. It does nothing
 * when measurement is null and keeps any session that already exists. Otherwise it creates, stores
 * and starts a new session, and it logs a JSONException instead of throwing it.
 */
package app.presentation.actions

import app.measurement.OpenMeasurementJsAdSession
import com.draratix.android.sdk.activity.DraraTixBaseViewController
import com.draratix.android.sdk.utility.DraraTixLog
import org.json.JSONException

internal class StartOmSessionCoroutine (
    private val controller: DraraTixBaseViewController,
    private val sessionData: String
){
    suspend fun run(){
        DraraTixLog.d("DraraTixBaseViewController", "startOMSession")
        // Does nothing when controller.measurement is null.
        controller.measurement?.let {
            val webView = controller.webViewHost.webView

            if (it.session != null) {
                DraraTixLog.d(
                    "OpenMeasurementController",
                    "Existing Ad Session already exists."
                )
            } else {
                try {
                    val jsOMSession = OpenMeasurementJsAdSession(it.partner, sessionData)
                    // The session is stored before it starts, so a JSONException from startSession
                    // leaves it set, and later runs take the existing-session branch.
                    it.session = jsOMSession
                    jsOMSession.startSession(webView)
                } catch (e: JSONException) {
                    DraraTixLog.d(
                        "OpenMeasurementController",
                        "Error starting js om ad session - ${e.localizedMessage}"
                    )
                }
            }
        }
    }
}
