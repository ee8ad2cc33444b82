/*
 * Relays clicks and impressions of an ad to a listener and an impression callback. A load failure
 * is reported only when it empties a counter shared with other requests while no ad has loaded.
 */
package tech.jalvalor.ads2

import app.functions.ImpressionCallback
import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener

class ImpressionAdListenerRi(
    private val adCounter: AtomicInteger,
    private val adLoaded: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val context: Context,
    private val impressionCallback: ImpressionCallback
) : AdListener() {

    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.toString()
            ?.let { CrackleAdManager.processGamInteraction(context, it) }
        // Failure is reported only once every pending request has failed and none has loaded.
        val count = adCounter.decrementAndGet()
        // This class only reads adLoaded and never sets it, so the code that loads the ad must set
        // it to silence the report. Example: a counter starting at 2 reports on the second
        // failure.
        if (count == 0 && !adLoaded.get())
            listener.onAdFailedToLoad(
                AdsError(adError.code, adError.message)
            )
    }

    override fun onAdImpression() {
        // Unlike the banner listener, an impression here removes nothing from CrackleAdManager and
        // only invokes the callback.
        impressionCallback.invoke()
    }
}
