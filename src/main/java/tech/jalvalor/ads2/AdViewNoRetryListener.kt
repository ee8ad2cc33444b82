/*
 * Relays ad view events to a CrackleAdViewAdListener without retrying. Every load failure reaches
 * the listener at once, after any response info has gone to CrackleAdManager. On impression, the
 * ad keyed by the shared holder's string is removed from the impression list before the impression
 * callback runs.
 */
package tech.jalvalor.ads2

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

internal class AdViewNoRetryListener(
    private val listener: CrackleAdViewAdListener,
    private val context: Context,
    private val adHolder: Ref.ObjectRef<String>,
    private val impressionCallback: () -> Unit
) : AdListener() {
    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let { responseInfo ->
            CrackleAdManager.processGamInteraction(context, responseInfo.toString())
        }
        listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
    }

    override fun onAdImpression() {
        // The holder is read at impression time, so it uses whatever value its owner has stored by
        // then.
        CrackleAdManager.removeImpressionAds(adHolder.element)
        impressionCallback()
    }
}
