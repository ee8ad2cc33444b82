/*
 * Turns an ad-view load error into a fresh delayed-check load through the SSP sequencer, passing
 * the captured unit, listener, price, bidding flag, failure callback and both indexes.
 */
package ad.loader

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

internal class AdViewLoadFailureTask(
    private val context: Context,
    private val adUnit: AdUnitInfo,
    private val adUnitId: String,
    private val listener: CrackleAdViewAdListener?,
    private val price: Double,
    private val isBidding: Boolean,
    private val onFailure: () -> Unit,
    private val index1: Int,
    private val index2: Int
) : (AdsError) -> Unit {

    override fun invoke(it: AdsError) {
        // onFailure sits in the slot where AdViewListenerForwarder passes its onLoaded callback,
        // and the error itself is not forwarded.
        SspLoadSequencer.loadAdWithDelayCheck(
            context, adUnit, adUnitId, listener, price, isBidding,
            onFailure, index1, index2
        )
    }
}
