/*
 * Forwards clicks, impressions and the last load failure of an ad to a CrackleAdListener. A
 * failure is logged, then counted down on a remaining counter shared with sibling requests. An
 * impression only runs the impression callback and touches no queue.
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

internal class AppOpenNativeLoadListener(private val remaining: AtomicInteger, private val loaded: AtomicBoolean,
                                 private val listener: CrackleAdListener, private val context: Context,
                                 private val impressionCallback: ImpressionCallback) : AdListener(){
    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        error.responseInfo?.let { ResponseInfoLogger.log(it, "toString(...)", CrackleAdManager, context) }
        // For example, with remaining 2 and loaded false, the first failure leaves 1 and is
        // dropped, and the second reports its error.
        if (remaining.decrementAndGet() == 0 && !loaded.get()) {
            listener.onAdFailedToLoad(AdsError(error.code,error.message))
        }
    }

    override fun onAdImpression() {
        // Unlike the banner listeners, no impression ad is removed from CrackleAdManager here.
        impressionCallback.invoke()
    }
}
