/*
 * Receives one Ad Manager interstitial load result and records a success in CrackleAdManager under
 * AdFormat.RI. On success it passes the response info to processGamInteraction, queues the ad with
 * a CrackleAd holding the price, attaches revenue reporting and announces the load once per batch.
 * Failures count down a counter shared with the sibling requests and surface only when the count
 * hits zero with no success.
 */
package tech.jalvalor.ads

import ads.loader.RatioHelper
import ads.loader.ResponseInfoLogger
import app.functions.PaidEventCallback
import android.content.Context
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleAdManager

internal class AdManagerInterstitialRiLoadCallback(
    private val counter: AtomicInteger,
    private val flag: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val context: Context,
    private val price: Double,
    private val adapter: ZZS14,
    private val requestedSize: Int,
    private val adId: String,
    private val paidCallback: PaidEventCallback,
) : AdManagerInterstitialAdLoadCallback() {
    /**
     * The order matters for callers: the ad is queued and its paid listener is set before
     * onAdLoaded, so the listener can rely on the queue entry. compareAndSet(false, true) succeeds
     * only once per shared flag, so two successes give one onAdLoaded.
     */
    override fun onAdLoaded(ad: AdManagerInterstitialAd) {
        (ad.responseInfo.toString()).also {
            CrackleAdManager.processGamInteraction(
                context,
                it
            )
        }
        // Entries are queued with the application context. Example: requestedSize -1 is replaced
        // by 230, while 250 is kept.
        CrackleAd(
            price,
            0,
            0
        ).also { crackleAd ->
            CrackleAdManager.addAdToQueue(
                context.applicationContext,
                adapter.name,
                AdFormat.RI,
                ad,
                // 230 is used when no size was given
                if (requestedSize <= 0) 230 else requestedSize,
                adId,
                crackleAd,
                ""
            )
        }
        ad.onPaidEventListener = OnPaidEventListener {
            reportPaidEvent(paidCallback, it)
        }
        if (flag.compareAndSet(false, true))
            listener.onAdLoaded(price)
    }

    /**
     * Example: counter 2, flag false. One failure leaves 1 and stays quiet, and the next hits 0
     * and reports its own code and message. If a load came in between, the flag blocks the report.
     */
    override fun onAdFailedToLoad(p0: LoadAdError) {
        p0.responseInfo?.let { ResponseInfoLogger.logResponseInfo(it, "toString(...)", CrackleAdManager, context) }
        // Only report failure once every request has failed and none has loaded
        if (counter.decrementAndGet() == 0 && !flag.get())
            listener.onAdFailedToLoad(
                AdsError(
                    p0.code,
                    p0.message
                )
            )
    }

    companion object {
        /**
         * Each paid event forwards valueMicros with 1_000_000 micros per currency unit. For
         * example, 750_000 micros is 0.75 of a unit.
         */
        private fun reportPaidEvent(
            paidCallback: PaidEventCallback,
            adValue: AdValue
        ) {
            RatioHelper.reportRatio(
                adValue.valueMicros,
                1_000_000,
                paidCallback
            )
        }
    }
}
