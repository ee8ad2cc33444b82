/*
 * Relays ad events for one of several loads sharing pendingLoads and notified to a
 * CrackleAdListener. Each failure is logged when it has response info and lowers the shared count.
 * Only the one reaching zero, with notified still false, is reported. Clicks go straight to the
 * listener, and impressions only invoke impressionCallback.
 */
package tech.jalvalor.ads

import ads.loader.ResponseInfoLogger
import android.content.Context
import app.functions.ImpressionCallback
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener

/** [AdListener] that counts pending loads on failure. */
class LoadCountingAdListener(
    private val pendingLoads: AtomicInteger,
    private val notified: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val context: Context,
    private val impressionCallback: ImpressionCallback
) : AdListener() {

    override fun onAdFailedToLoad(adError: LoadAdError) {
        val responseInfo = adError.responseInfo
        if (responseInfo != null) {
            ResponseInfoLogger.logResponseInfo(responseInfo, "toString(...)", CrackleAdManager, context)
        }
        // decrementAndGet makes each failure count once, even from different threads, so exactly
        // one failure can observe zero.
        if (pendingLoads.decrementAndGet() == 0 && !notified.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }

    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdImpression() {
        // Unlike the ad-view listeners, nothing is removed from CrackleAdManager here.
        impressionCallback.invoke()
    }
}
