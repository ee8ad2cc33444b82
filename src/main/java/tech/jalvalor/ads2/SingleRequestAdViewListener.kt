/*
 * Listens to a single ad-view request, with no shared counter or loaded flag. A load failure is
 * logged when response info exists and is always passed to the listener. An impression first
 * passes the current adHolder value to removeImpressionAds, then runs the ImpressionCallback.
 */
package tech.jalvalor.ads2

import ads.loader.ResponseInfoLogger
import app.functions.ImpressionCallback
import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

class SingleRequestAdViewListener(
    private val listener: CrackleAdViewAdListener,
    private val context: Context,
    private val adHolder: Ref.ObjectRef<String>,
    private val impressionCallback: ImpressionCallback
) : AdListener() {
    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let { ResponseInfoLogger.logResponseInfo(it, "toString(...)",
            CrackleAdManager, context) }
        // Every failure is reported directly, because there are no parallel requests to wait for.
        listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
    }

    override fun onAdImpression() {
        // adHolder is a mutable reference read at impression time, so it uses whatever value was
        // set after this listener was created.
        CrackleAdManager.removeImpressionAds(adHolder.element)
        impressionCallback.invoke()
    }
}
