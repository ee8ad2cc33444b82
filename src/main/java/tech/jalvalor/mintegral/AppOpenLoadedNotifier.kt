/*
 * Tells the listener an ad loaded, passing the price fixed at construction; invoke and
 * notifyAppOpenLoaded behave identically.
 */
package tech.jalvalor.mintegral

import tech.jalvalor.core_sdk.listener.CrackleAdListener

class AppOpenLoadedNotifier(
    private val listener: CrackleAdListener,
    private val price: Double
) : () -> Unit {
    fun notifyAppOpenLoaded() {
        listener.onAdLoaded(price)
    }

    override fun invoke() {
        listener.onAdLoaded(price)
    }
}
