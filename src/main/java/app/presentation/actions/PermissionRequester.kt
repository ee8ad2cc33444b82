/*
 * Parses a JSON array of permission names and passes them to ActivityCompat.requestPermissions
 * with the given request code.
 */
package app.presentation.actions

import androidx.core.app.ActivityCompat
import com.draratix.android.sdk.activity.DraraTixBaseViewController
import org.json.JSONArray

class PermissionRequester(
    private val permissionsJson: String,
    private val controller: DraraTixBaseViewController,
    private val requestCode: Int,
) {
    fun request() {
        // Malformed JSON throws an uncaught JSONException out of request(). An empty array still
        // makes the request call, with no permissions.
        val permissionsJSON = JSONArray(permissionsJson)
        val permissions = mutableListOf<String>()
        for (i in IntRange(0, permissionsJSON.length() - 1)) {
            permissions.add(permissionsJSON.getString(i))
        }
        ActivityCompat.requestPermissions(
            controller.activity,
            permissions.toTypedArray(),
            requestCode,
        )
    }
}
