/*
 * Listens to full-screen ad events for one of several requests that share a pending-request
 * counter and a loaded flag. Clicks and impressions pass straight through. A load failure is
 * reported only if it is the last outstanding request and none has loaded.
 */
package tech.jalvalor.ads2

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener

internal class FullScreenAdListener(
    private val remainingRequests: AtomicInteger,
    private val loaded: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val context: Context,
    private val impressionCallback: () -> Unit
) : AdListener() {
    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let { responseInfo ->
            CrackleAdManager.processGamInteraction(context, responseInfo.toString())
        }
        // Every failure decrements the counter, so it must start at the number of requests sharing
        // it, or the final failure would never be reported.
        if (remainingRequests.decrementAndGet() == 0 && !loaded.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }

    override fun onAdImpression() {
        impressionCallback()
    }
}
