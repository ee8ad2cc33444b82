/*
 * Listens to one of several ad-view loads that share pendingLoads and notified, and passes clicks
 * straight to the CrackleAdViewAdListener. A failure is logged when it carries response info, then
 * decrements the shared count. Only the failure that reaches zero while notified is still false
 * gets reported. Impressions drop the CrackleAdManager entry keyed by adHolder.element, read at
 * that moment, and then call impressionCallback.
 */
package tech.jalvalor.ads

import ads.loader.ResponseInfoLogger
import android.content.Context
import app.functions.ImpressionCallback
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

class AdViewLoadListenerAlt(
    private val pendingLoads: AtomicInteger,
    private val notified: AtomicBoolean,
    private val listener: CrackleAdViewAdListener,
    private val context: Context,
    private val adHolder: Ref.ObjectRef<*>,
    private val impressionCallback: ImpressionCallback
) : AdListener() {

    override fun onAdFailedToLoad(adError: LoadAdError) {
        val responseInfo = adError.responseInfo
        if (responseInfo != null) {
            ResponseInfoLogger.logResponseInfo(responseInfo, "toString(...)", CrackleAdManager, context)
        }
        // With two loads sharing the counter, the first failure leaves 1 and stays silent. The
        // second reaches 0 and reports, unless another callback has already set notified.
        if (pendingLoads.decrementAndGet() == 0 && !notified.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }

    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdImpression() {
        // The cast throws unless adHolder.element is a non-null String. Removal happens before
        // impressionCallback is invoked.
        CrackleAdManager.removeImpressionAds(adHolder.element as String)
        impressionCallback.invoke()
    }
}
