/*
 * Downloads a core script and applies it. fetchJs reads the URL's body as text within a time
 * limit, and updateCoreJs first writes the script to storage, then evaluates it in the running
 * engine. A failed write is reported as an internal error, and the old script keeps running.
 */
package draratix.init

import app.core.ClientErrorController
import app.network.HttpClient
import app.network.StreamTextReader
import app.network.SuccessResponse
import app.scripts.JsAssetLoader
import app.scripts.WriteCoreJsCoroutine
import com.draratix.android.sdk.core.DraraTixController
import com.draratix.android.sdk.utility.DraraTixLog
import imagecache.ErrorType
import kotlinx.coroutines.withTimeoutOrNull

/** Downloads a core script update and, once stored, runs it in place of the old one. */
class UpdateController(
    private val networkController: HttpClient,
    private val storageHelper: JsAssetLoader,
    private val clientErrorController: ClientErrorController,
) {
    internal suspend fun fetchJs(url: String, timeoutMillis: Long): JsUpgradeResult {
        val response = withTimeoutOrNull(timeoutMillis) {
            networkController.fetch(url) { StreamTextReader().read(it) }
        }
        // A timeout yields null, so it fails just like a non-2xx status or a body that is not a
        // String; a 304, for example, is a failure.
        if (response is SuccessResponse<*> && response.statusCode in 200..299 && response.data is String) {
            return JsUpgradeSuccessResult(response.data)
        }
        DraraTixLog.e("UpdateController", "Core script download from $url failed")
        return JsUpgradeFailedResult()
    }

    internal suspend fun updateCoreJs(coreJs: String, controller: DraraTixController): JsUpgradeResult {
        // Storing before evaluating means the engine only ever runs a script that was also saved.
        if (!WriteCoreJsCoroutine(storageHelper, coreJs).write()) {
            clientErrorController.report(ErrorType.HYPRErrorTypeSDKInternalError, "Could not store the core script", 3)
            return JsUpgradeIgnored
        }
        controller.module.jsEngine.evaluate(coreJs)
        return JsUpgradeApplied
    }
}
