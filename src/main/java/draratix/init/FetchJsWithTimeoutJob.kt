/*
 * A suspend job that fetches the core JavaScript through UpdateController and, on success, hands
 * the script to updateCoreJs for the controller. Every other outcome is reduced to
 * JsUpgradeIgnored.
 */
package draratix.init

import com.draratix.android.sdk.core.DraraTixController
import kotlinx.coroutines.CoroutineScope

// Fetches the core JS (timeout given in seconds) and applies it to the controller.
internal class FetchJsWithTimeoutJob(
    private val retryController: UpdateController,
    private val url: String,
    private val timeout: Long,
    private val controller: DraraTixController
) : suspend (CoroutineScope) -> Any {
    override suspend fun invoke(scope: CoroutineScope): Any {
        // Multiplies by 1000, so a timeout of 5 is passed as 5000.
        val result = retryController.fetchJs(url, timeout * 1000)

        // Any result other than JsUpgradeSuccessResult, such as JsUpgradeFailedResult, becomes
        // JsUpgradeIgnored.
        if (result !is JsUpgradeSuccessResult) return JsUpgradeIgnored

        val update = retryController.updateCoreJs(result.coreJs, controller)
        if (update !is JsUpgradeApplied) return JsUpgradeIgnored

        // Only a JsUpgradeApplied result is returned as is.
        return update
    }
}
