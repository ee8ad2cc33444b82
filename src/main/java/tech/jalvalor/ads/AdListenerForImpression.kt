/*
 * Forwards AdListener events to a CrackleAdListener and to the impression callback. The counter
 * and flag are only read or decremented here and never set to true, so some loading path must set
 * the flag for failures to be held back.
 */
package tech.jalvalor.ads

import ads.loader.ResponseInfoLogger
import app.functions.ImpressionCallback
import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.core.CrackleAdManager

internal class AdListenerForImpression(
    private val counter: AtomicInteger,
    private val flag: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val context: Context,
    private val impressionCallback: ImpressionCallback
) : AdListener() {
    override fun onAdImpression() {
        impressionCallback.invoke()
    }

    override fun onAdClicked() {
        listener.onAdClicked()
    }

    /**
     * Example: the counter starts at 2 and the flag is false. The first failure leaves 1 and
     * reports nothing, and the second reaches 0 and reports. A missing response info skips only
     * the log, not the decrement.
     */
    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let { ResponseInfoLogger.logResponseInfo(it, "toString(...)", CrackleAdManager, context) }
        // Only report failure once every request has failed and none has loaded
        if (counter.decrementAndGet() == 0 && !flag.get())
            listener.onAdFailedToLoad(
                AdsError(
                    adError.code,
                    adError.message
                )
            )
    }
}
