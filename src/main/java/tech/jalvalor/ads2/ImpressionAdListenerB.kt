/*
 * Follows the same shared-counter rule as ImpressionAdListener for parallel ad requests. Clicks
 * and impressions pass straight through. Each load failure decrements the shared counter, and the
 * listener hears of a failure only once every request has failed and none has loaded.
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

class ImpressionAdListenerB(
    private val counter: AtomicInteger,
    private val loaded: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val context: Context,
    private val impressionCallback: ImpressionCallback
) : AdListener() {
    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        // responseInfo can be null on a load error, in which case nothing is logged.
        adError.responseInfo?.let {
            ResponseInfoLogger.logResponseInfo(
                it, "toString(...)",
                CrackleAdManager, context
            )
        }
        // decrementAndGet is atomic, so exactly one failing request sees zero even when callbacks
        // race. The loaded check keeps a late failure from overriding an earlier success.
        if (counter.decrementAndGet() == 0 && !loaded.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }

    override fun onAdImpression() {
        impressionCallback.invoke()
    }
}
