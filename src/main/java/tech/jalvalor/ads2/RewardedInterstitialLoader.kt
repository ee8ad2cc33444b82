/*
 * Receives the result of one of several parallel rewarded-interstitial requests that share a
 * countdown counter and a loaded flag. On success, CrackleAdManager gets the ad's response info,
 * the ad is queued under InterstitialFormat2 with this request's price, and a paid-event listener
 * is attached. The listener then hears onAdLoaded only from the first request to load. Failures
 * count the counter down, and a failure is reported only when it is the last outstanding request
 * and nothing loaded.
 */
package tech.jalvalor.ads2

import tech.jalvalor.core_sdk.ssp.SSP

import app.ads.tasks.RatioReporter
import ads.loader.ResponseInfoLogger
import app.functions.PaidEventCallback
import android.content.Context
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener

/**
 * The counter must start at the number of parallel requests; otherwise the zero check in
 * onAdFailedToLoad fires too early or never.
 */
class RewardedInterstitialLoader(
    private val counter: AtomicInteger,
    private val loaded: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val context: Context,
    private val price: Double,
    private val adapter: SSP,
    private val adExpiryTime: Int,
    private val crackleAdUnitId: String,
    private val paidEventCallback: PaidEventCallback
) : RewardedInterstitialAdLoadCallback() {

    override fun onAdLoaded(ad: RewardedInterstitialAd) {
        CrackleAdManager.processGamInteraction(
            context, ad.responseInfo.toString()
        )
        // The ad is queued under InterstitialFormat2 before the listener is told, so it is
        // fetchable inside onAdLoaded. An adExpiryTime of zero or below becomes 230.
        CrackleAdManager.addAdToQueue(
            context.applicationContext,
            adapter.name,
            AdFormat.InterstitialFormat2,
            ad,
            if (adExpiryTime > 0) adExpiryTime else 230,
            crackleAdUnitId,
            CrackleAd(price, 0, 0),
            ""
        )
        // Each paid event is routed through the companion's reportPaidEvent.
        ad.setOnPaidEventListener { adValue ->
            reportPaidEvent(paidEventCallback, adValue)
        }
        // Several requests may load, and all of them are queued, but the atomic compare-and-set
        // lets exactly one of them notify the listener.
        if (loaded.compareAndSet(false, true)) {
            listener.onAdLoaded(price)
        }
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let { ResponseInfoLogger.logResponseInfo(it, "toString(...)",
            CrackleAdManager, context) }
        // Both conditions are needed: zero means every request has failed, and !loaded rules out
        // an earlier success.
        if (counter.decrementAndGet() == 0 && !loaded.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }

    companion object {
        /**
         * valueMicros is converted to a Double and passed with 1,000,000, the micros in one
         * currency unit; for example, 1,200,000 micros arrives with that million.
         */
        fun reportPaidEvent(paidEventCallback: PaidEventCallback, adValue: AdValue) {
            RatioReporter.divideAndInvoke(
                adValue.valueMicros.toDouble(),
                1000000.0,
                paidEventCallback
            )
        }
    }
}
