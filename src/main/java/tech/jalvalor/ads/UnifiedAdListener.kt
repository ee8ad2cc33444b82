/*
 * Forwards AdListener events of an ad view to a CrackleAdViewAdListener. There is no counter or
 * flag here, so every load failure is reported straight away after its response info, if present,
 * is logged.
 */
package tech.jalvalor.ads

import ads.loader.ResponseInfoLogger
import app.functions.ImpressionCallback
import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.core.CrackleAdManager

internal class UnifiedAdListener(
    private val listener : CrackleAdViewAdListener,
    private val context: Context,
    private val adHolder: Ref.ObjectRef<String>,
    private val impressionCallback: ImpressionCallback
) : AdListener() {
    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let { ResponseInfoLogger.logResponseInfo(it, "toString(...)", CrackleAdManager, context) }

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

    /**
     * adHolder is a mutable Ref, so the key removed is whatever it holds when the impression
     * fires, not what it held at construction. Removal happens before the impression callback
     * runs.
     */
    override fun onAdImpression() {
        CrackleAdManager.removeImpressionAds(adHolder.element)
        impressionCallback.invoke()
    }
}
