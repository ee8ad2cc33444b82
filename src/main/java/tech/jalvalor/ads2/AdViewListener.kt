package tech.jalvalor.ads2

import app.ads.tasks.ResponseInfoLogger
import app.functions.ImpressionCallback
import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

/**
 * Single-request listener with no shared counter, so every load failure goes straight to the
 * listener.
 */
internal class AdViewListener(
    private val listener: CrackleAdViewAdListener,
    private val context: Context,
    private val holder: Ref.ObjectRef<String>,
    private val impressionCallback: ImpressionCallback
) : AdListener() {
    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        error.responseInfo?.let { ResponseInfoLogger.log(it, "toString(...)", CrackleAdManager, context) }
        listener.onAdFailedToLoad( AdsError(error.code,error.message) )
    }

    override fun onAdImpression() {
        // element is read when the impression fires, so the latest value placed in holder is used.
        CrackleAdManager.removeImpressionAds(holder.element)
        impressionCallback.invoke()
    }
}
