/*
 * Handles the load result of an Ad Manager interstitial request and files the loaded ad in
 * CrackleAdManager's queue under AdFormat.R. Several callbacks can share one counter and one
 * loaded flag. A load notifies the listener only for the first success among them. A failure
 * reaches the listener only once the shared counter falls to zero with nothing loaded. Paid events
 * on a loaded ad are forwarded to the paid-event callback through RatioReporter.
 */
package tech.jalvalor.ads2

import tech.jalvalor.s3.ZZS3

import app.functions.PaidEventCallback
import app.ads.tasks.RatioReporter
import android.content.Context
import com.google.android.gms.ads.AdValue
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

class AdManagerInterstitialAsRewardedLoadCallback(
    private val interstitialAdCounter: AtomicInteger,
    private val adLoaded: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val context: Context,
    private val price: Double,
    private val adManager: ZZS3,
    private val adTimeout: Int,
    private val adUnit: String,
    private val paidEventCallback: PaidEventCallback
) : AdManagerInterstitialAdLoadCallback() {

    override fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {
        CrackleAdManager.processGamInteraction(
            context,
            interstitialAd.responseInfo.toString()
        )
        val crackleAd = CrackleAd(price, 0, 0)
        // A timeout of zero or below falls back to 230, so adTimeout 0 queues with 230 while 45
        // stays 45. The ad is queued and its paid hook set before the listener hears of it, so a
        // listener acting on onAdLoaded finds the ad already queued.
        CrackleAdManager.addAdToQueue(
            context.applicationContext,
            adManager.name,
            AdFormat.R,
            interstitialAd,
            adTimeout.takeIf { it > 0 } ?: 230,
            adUnit,
            crackleAd,
            ""
        )
        interstitialAd.setOnPaidEventListener { adValue ->
            reportPaidEvent(paidEventCallback, adValue)
        }
        // compareAndSet lets only the first success among callbacks sharing adLoaded notify the
        // listener; a later load is still queued but stays silent.
        if (adLoaded.compareAndSet(false, true))
            listener.onAdLoaded(price)
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.toString()
            ?.let { CrackleAdManager.processGamInteraction(context, it) }
        // Failure is reported only once every pending request has failed and none has loaded.
        val count = interstitialAdCounter.decrementAndGet()
        // Example: with the counter at 3, three failures take it to 2, 1, then 0, and the third
        // error is reported; if any sibling has loaded, nothing is reported.
        if (count == 0 && !adLoaded.get())
            listener.onAdFailedToLoad(
                AdsError(adError.code, adError.message)
            )
    }

    private companion object {

        fun reportPaidEvent(paidEventCallback: PaidEventCallback, adValue: AdValue) {
            // AdValue gives revenue in micros, so 1000000.0 relates it to whole currency units;
            // the raw micros and that factor go to divideAndInvoke with the callback.
            RatioReporter.divideAndInvoke(
                adValue.valueMicros.toDouble(),
                1000000.0,
                paidEventCallback
            )
        }
    }
}
