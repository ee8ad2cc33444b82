/*
 * Forwards AdListener events for a single ad view to a CrackleAdViewAdListener. There is no shared
 * counter, so every load failure is reported at once, after it is logged when response info is
 * present. An impression removes the CrackleAdManager entry keyed by the String in adHolder before
 * impressionCallback runs. adHolder is read only at impression time, so the caller may fill it
 * after building the listener.
 */
package tech.jalvalor.ads

import ads.loader.ResponseInfoLogger
import android.content.Context
import app.functions.ImpressionCallback
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

class AdViewListener(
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
        listener.onAdFailedToLoad(
            AdsError(
                adError.code,
                adError.message
            )
        )
    }

    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdImpression() {
        // adHolder.element must be a non-null String or the cast throws. Its entry is removed before
        // impressionCallback runs.
        CrackleAdManager.removeImpressionAds(adHolder.element as String)
        impressionCallback.invoke()
    }
}
