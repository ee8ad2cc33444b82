/*
 * Adapts an ad-unit callback into a unified-ad load on the captured loader, passing the stored
 * success and failure callbacks through unchanged.
 */
package ad.loader

import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.core.AdUnitInfo

internal class AdLoaderInvokeTask(
    private val loader: CrackleAdLoader,
    private val onSuccess: (Any?) -> Unit,
    private val onFailure: (Any?) -> Unit
) : (AdUnitInfo) -> Unit {

    override fun invoke(it: AdUnitInfo) {
        // The current epoch time in milliseconds, as a decimal string, goes in the last slot, so
        // each invocation gets a fresh value.
        loader.loadUnifiedAd(onSuccess, onFailure, it, System.currentTimeMillis().toString())
    }
}
