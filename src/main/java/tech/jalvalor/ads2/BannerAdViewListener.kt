/*
 * Bridges a banner view's AdMob events to a CrackleAdViewAdListener. Failures are logged and
 * reported once, when the shared remaining count reaches zero without a load. On an impression,
 * the id in the shared holder is removed from CrackleAdManager's impression ads before the
 * impression callback runs.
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

internal class BannerAdViewListener(private val remaining: AtomicInteger, private val loaded: AtomicBoolean,
                                    private val listener: CrackleAdViewAdListener, private val context: Context,
                                    private val holder: Ref.ObjectRef<String>,
                                    private val impressionCallback: ImpressionCallback) :AdListener() {

    override fun onAdFailedToLoad(error: LoadAdError) {
        error.responseInfo?.let { ResponseInfoLogger.log(it, "toString(...)", CrackleAdManager, context) }
        // If loaded was set by another request first, even the zero-reaching failure stays silent.
        if (remaining.decrementAndGet() == 0 && !loaded.get()) {
            listener.onAdFailedToLoad(AdsError(error.code,error.message))

        }
    }

    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdImpression() {
        // The removal comes before the callback, so the callback runs after the held id has been
        // cleared from the impression ads.
        CrackleAdManager.removeImpressionAds(holder.element)
        impressionCallback.invoke()

    }
}
