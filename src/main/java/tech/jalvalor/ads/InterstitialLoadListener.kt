/*
 * Relays ad events for one of several loads sharing pendingLoads and notified to a
 * CrackleAdListener. A failure is logged when response info exists, and only the failure that
 * brings the shared count to zero while notified is false is reported. Clicks pass through, and
 * impressions just invoke impressionCallback, with no queue cleanup.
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

class InterstitialLoadListener(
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
        // For a group of 2, the first failure makes the count 1 and is dropped; the second makes
        // it 0 and reports, unless a success set notified.
        if (pendingLoads.decrementAndGet() == 0 && !notified.get()) {
            listener.onAdFailedToLoad(
                AdsError(
                    adError.code,
                    adError.message
                )
            )
        }
    }

    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdImpression() {
        impressionCallback.invoke()
    }
}
