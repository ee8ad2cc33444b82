/*
 * Relays a banner's clicks, load failures and impressions to a CrackleAdViewAdListener and an
 * impression callback.
 */
package tech.jalvalor.ads2

import app.functions.ImpressionCallback
import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

class BannerAdListener3(
    private val listener: CrackleAdViewAdListener,
    private val context: Context,
    private val adHolder: Ref.ObjectRef<*>,
    private val impressionCallback: ImpressionCallback
) : AdListener() {

    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        // There is no shared counter here, so every load failure is passed to the listener at
        // once, after any response info goes to processGamInteraction.
        adError.responseInfo?.toString()
            ?.let { CrackleAdManager.processGamInteraction(context, it) }
        listener.onAdFailedToLoad(
            AdsError(adError.code, adError.message)
        )
    }

    override fun onAdImpression() {
        val inst = CrackleAdManager
        // adHolder.element must be a String by the time an impression arrives; it is passed to
        // removeImpressionAds before the impression callback runs.
        inst.removeImpressionAds(adHolder.element as String)
        impressionCallback.invoke()
    }
}
