/*
 * Counts one failed interstitial attempt down when invoked. It reports adapter.internalErrorMsg
 * only when the shared counter reaches exactly zero and no load was flagged, so later or earlier
 * failures stay silent.
 */
package tech.jalvalor.mintegral

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.s5.ZZS12

internal class InterstitialFailedCallback(
    private val failedCount: AtomicInteger,
    private val isLoadedCalled: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val adapter: ZZS12
) : () -> Unit {
    fun notifyInterstitialFailed() {
        if (failedCount.decrementAndGet() == 0 && !isLoadedCalled.get()) {
            listener.onAdFailedToLoad(adapter.internalErrorMsg)
        }
    }

    override fun invoke() {
        notifyInterstitialFailed()
    }
}
