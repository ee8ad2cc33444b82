/*
 * Handles the outcome of one Ad Manager interstitial request and reports it to a
 * CrackleAdListener. A loaded ad is logged, queued in CrackleAdManager with its price, ttl and ad
 * unit id, and wired to report paid events. A failure is logged and counted down. The remaining
 * counter and loaded flag are atomics passed in, so several callbacks can share them and together
 * give the listener one success or one final failure.
 */
package tech.jalvalor.ads2

import app.ads.tasks.RatioReporter
import ads.loader.ResponseInfoLogger
import app.functions.PaidEventCallback
import android.content.Context
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener

internal class AdManagerInterstitialCallback(
    private val remaining: AtomicInteger,
    private val loaded: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val context: Context,
    private val price: Double,
    private val adapter: ZZS17,
    private val ttl: Int,
    private val adUnitId: String,
    private val paidEventCallback: PaidEventCallback
) : AdManagerInterstitialAdLoadCallback() {
    override fun onAdFailedToLoad(error: LoadAdError) {
        error.responseInfo?.let { ResponseInfoLogger.log(it, "toString(...)", CrackleAdManager, context) }
        // Only the callback whose decrement reaches zero can report, and only if no ad has loaded.
        // With remaining at 2, the first failure leaves 1 and says nothing; the second reaches 0
        // and reports its own error if loaded is still false.
        if (remaining.decrementAndGet() == 0 && !loaded.get()) {
            listener.onAdFailedToLoad(
                AdsError(
                    error.code,
                    error.message
                )
            )
        }
    }

    override fun onAdLoaded(ad: AdManagerInterstitialAd) {
        CrackleAdManager.processGamInteraction(context,ad.responseInfo.toString()!!)
        val crackleAd = CrackleAd(
            price,
            0,0
        )
        // A ttl of 0 or less is replaced by 230, so ttl -1 queues with 230 and ttl 60 queues with
        // 60.
        CrackleAdManager.addAdToQueue(context.applicationContext,
            adapter.name,
            AdFormat.I,
            ad,
            if(ttl<=0)230 else ttl,
            adUnitId,
            crackleAd,
            "")
        ad.setOnPaidEventListener { adValue ->
            RatioReporter.reportRevenue(adValue.valueMicros, 1000000, paidEventCallback)
        }
        // compareAndSet lets only the first load among callbacks sharing this flag call
        // onAdLoaded. Later loads are still queued above.
        if (loaded.compareAndSet(false, true)) {
            listener.onAdLoaded(price)
        }
    }
}
