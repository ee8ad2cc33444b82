/*
 * Wraps the interstitial handler's isReady state as a () -> Boolean that can be passed around as a
 * plain lambda.
 */
package tech.jalvalor.mintegral

import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler

internal class InterstitialReadyCheck(
    private val interstitialHandler: MBNewInterstitialHandler
) : () -> Boolean {
    fun isInterstitialReady(): Boolean {
        return interstitialHandler.isReady
    }

    override fun invoke(): Boolean {
        return isInterstitialReady()
    }
}
