/*
 * Adapts the AdMob AdListener events of a view ad to a CrackleAdViewAdListener. Clicks pass
 * straight through. A failure is logged and counted against a shared remaining counter. An
 * impression drops the id held in the shared holder from CrackleAdManager's impression ads, then
 * runs the impression callback.
 */
package tech.jalvalor.ads2

import ads.loader.ResponseInfoLogger
import app.functions.ImpressionCallback
import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

internal class AdViewBannerListener(private val remaining: AtomicInteger, private val loaded: AtomicBoolean,
                                    private val listener: CrackleAdViewAdListener, private val context: Context,
                                    private val holder: Ref.ObjectRef<String>,
                                    private val impressionCallback: ImpressionCallback
) : AdListener() {
    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        error.responseInfo?.let { ResponseInfoLogger.log(it, "toString(...)", CrackleAdManager, context) }
        // The failure reaches the listener only when this decrement brings remaining to 0 and
        // loaded is still false. Earlier failures are absorbed.
        if (remaining.decrementAndGet() == 0 && !loaded.get()) {
            listener.onAdFailedToLoad(AdsError(error.code,error.message))

        }
    }

    override fun onAdImpression() {
        // holder.element is read when the impression fires, so it uses whatever value the holder
        // has at that moment.
        CrackleAdManager.removeImpressionAds(holder.element)
        impressionCallback.invoke()
    }
}
