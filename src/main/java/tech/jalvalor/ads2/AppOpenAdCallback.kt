/*
 * Handles one app-open ad load for the Crackle listener. On success the ad is logged, queued under
 * AdFormat.AO with a price-only CrackleAd, and hooked to revenue reporting. The listener then gets
 * onAdLoaded, but only from the first success on the shared loaded flag. On failure the response
 * info is logged and the shared remaining counter decides whether this is the last failure to
 * report.
 */
package tech.jalvalor.ads2

import app.ads.tasks.RatioReporter
import ads.loader.ResponseInfoLogger
import app.functions.PaidEventCallback
import android.content.Context
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener

internal class AppOpenAdCallback(private val context: Context, private val price: Double, private val adapter: ZZS17, private val ttl:Int,
                                 private val adUnitId:String,
                                 private val loaded: AtomicBoolean,
                                 private val listener: CrackleAdListener, private val paidEventCallback: PaidEventCallback,
                                 private val remaining: AtomicInteger
) : AppOpenAd.AppOpenAdLoadCallback() {
    override fun onAdLoaded(ad: AppOpenAd) {
        CrackleAdManager.processGamInteraction(context,ad.responseInfo.toString())
        val crackleAd = CrackleAd(
            price,
            0,0
        )
        // A ttl of 0 or below falls back to 230, for example 0 becomes 230, while 45 stays 45.
        CrackleAdManager.addAdToQueue(context.applicationContext,adapter.name,AdFormat.AO, ad,
            if(ttl<=0)230 else ttl, adUnitId, crackleAd, "")
        // Each paid event passes its valueMicros and 1,000,000, the number of micros in one
        // currency unit, to RatioReporter together with the paid-event callback.
        ad.setOnPaidEventListener { adValue ->
            RatioReporter.reportRevenue(adValue.valueMicros, 1000000, paidEventCallback)
        }
        // This succeeds for just one callback per shared flag. It also stops a later failure
        // elsewhere from reporting, since those failures check loaded.
        if (loaded.compareAndSet(false, true)) {
            listener.onAdLoaded(price)
        }
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        error.responseInfo?.let { ResponseInfoLogger.log(it, "toString(...)", CrackleAdManager, context) }
        // This does not depend on whether an ad was queued earlier. The failure is reported only
        // when remaining drops to 0 with loaded still false.
        if (remaining.decrementAndGet() == 0 && !loaded.get()) {
            listener.onAdFailedToLoad(
                AdsError(
                    error.code,
                    error.message
                )
            )
        }

    }
}
