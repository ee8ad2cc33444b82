/*
 * Reports a loaded interstitial with its bid price when invoked. compareAndSet on the shared flag
 * lets only the first holder of that flag notify the listener.
 */
package tech.jalvalor.mintegral

import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.listener.CrackleAdListener

internal class InterstitialLoadedCallback(
    private val isLoadedCalled: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val bidPrice: Double
) : () -> Unit {
    fun notifyInterstitialLoaded() {
        if (isLoadedCalled.compareAndSet(false, true)) {
            listener.onAdLoaded(bidPrice)
        }
    }

    override fun invoke() {
        notifyInterstitialLoaded()
    }
}
