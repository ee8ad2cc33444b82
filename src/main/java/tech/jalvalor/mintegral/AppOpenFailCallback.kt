/*
 * Turns the adapter's internal error into a load failure on the listener; invoke and
 * notifyAppOpenLoadFailed do exactly the same.
 */
package tech.jalvalor.mintegral

import tech.jalvalor.core_sdk.listener.CrackleAdListener

class AppOpenFailCallback(
    private val listener: CrackleAdListener,
    private val adapter: ZZS5
) : () -> Unit {
    fun notifyAppOpenLoadFailed() {
        listener.onAdFailedToLoad(adapter.getInternalErrorMsg())
    }

    override fun invoke() {
        listener.onAdFailedToLoad(adapter.getInternalErrorMsg())
    }
}
