/*
 * Parses permissionsJson as a JSON array of strings and passes them, with requestCode, to
 * ActivityCompat.requestPermissions. Nothing is requested when the presenter has no activity.
 */
package app.browser

import androidx.core.app.ActivityCompat
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray

/**
 * Requests the runtime permissions in [permissionsJson] using [requestCode] to identify the request.
 */
class RequestPermissionsJob(
    private val presenter: BrowserPresenter,
    private val permissionsJson: String,
    private val requestCode: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        presenter.activity?.also { activity ->
            val jsonArray = JSONArray(permissionsJson)
            // A string such as ["android.permission.CAMERA"] becomes a one-element array;
            // malformed JSON throws JSONException.
            ActivityCompat.requestPermissions(
                activity,
                Array(jsonArray.length()) { index -> jsonArray.getString(index) },
                requestCode
            )
        }
    }
}
