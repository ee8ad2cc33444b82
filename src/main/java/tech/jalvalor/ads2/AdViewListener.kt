/*
 * Listener for a view ad that forwards clicks and the final load failure to a
 * CrackleAdViewAdListener. On an impression it clears the holder's id from CrackleAdManager's
 * impression ads and runs a plain Kotlin lambda.
 */
package tech.jalvalor.ads2

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

internal class AdViewListener(
    private val remainingRequests: AtomicInteger,
    private val loaded: AtomicBoolean,
    private val listener: CrackleAdViewAdListener,
    private val context: Context,
    private val adHolder: Ref.ObjectRef<String>,
    private val impressionCallback: () -> Unit
) : AdListener() {
    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        // A failure's response info goes to processGamInteraction as a string, not to
        // ResponseInfoLogger. It is skipped when responseInfo is null.
        adError.responseInfo?.let { responseInfo ->
            CrackleAdManager.processGamInteraction(context, responseInfo.toString())
        }
        // If remainingRequests starts at 3, only the third failure reports, and only while no
        // request has set loaded.
        if (remainingRequests.decrementAndGet() == 0 && !loaded.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }

    override fun onAdImpression() {
        CrackleAdManager.removeImpressionAds(adHolder.element)
        impressionCallback()
    }
}
