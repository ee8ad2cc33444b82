/*
 * Passes an ad's click and impression events to a CrackleAdListener and ImpressionCallback. It
 * turns load failures into one AdsError, built from the failing LoadAdError's code and message.
 * That error is sent only when the shared remaining counter runs out and the shared loaded flag is
 * unset.
 */
package tech.jalvalor.ads2

import ads.loader.ResponseInfoLogger
import app.functions.ImpressionCallback
import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener

internal class InterstitialAdListener(
    private val remaining: AtomicInteger,
    private val loaded: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val context: Context,
    private val impressionCallback: ImpressionCallback
) : AdListener() {
    override fun onAdFailedToLoad(error: LoadAdError) {
        error.responseInfo?.let { ResponseInfoLogger.log(it, "toString(...)", CrackleAdManager, context) }
        // A counter of 1 reports the first failure at once, as long as loaded is false. A larger
        // counter needs that many failures.
        if (remaining.decrementAndGet() == 0 && !loaded.get()) {
            listener.onAdFailedToLoad(AdsError(error.code,error.message))
        }
    }

    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdImpression() {
        impressionCallback.invoke()
    }
}
