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

/**
 * Fails as a group with the other loads sharing pendingLoads and notified. On impression it also
 * removes the impression-ad entry keyed by adHolder.element.
 */
class AdViewLoadListener(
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
        // Only the last load to fail reports its error, and only if none has already succeeded.
        if (pendingLoads.decrementAndGet() == 0 && !notified.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }

    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdImpression() {
        // adHolder.element must hold a non-null String, otherwise the cast throws. Removal runs before
        // impressionCallback.
        CrackleAdManager.removeImpressionAds(adHolder.element as String)
        impressionCallback.invoke()
    }
}
