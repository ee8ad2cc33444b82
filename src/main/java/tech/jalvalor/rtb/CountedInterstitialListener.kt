/*
 * Relays one interstitial request's outcome when several requests share `counter` and
 * `loadReported`. Every success is queued in `CrackleAdManager` and paid out, but only the first
 * success to flip `loadReported` calls `onAdLoaded`. A failure is forwarded only by the last
 * outstanding request, and only while nothing has loaded. Display-side callbacks do nothing.
 */
package tech.jalvalor.rtb

import tech.jalvalor.s10.ZZS10
import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialAdListener

class CountedInterstitialListener(
    private val counter: AtomicInteger,
    private val loadReported: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val context: Context,
    private val adapter: ZZS10,
    private val ad: CrackleRtbInterstitialAd,
    private val adExpiryTime: Int,
    private val crackleAdUnitId: String,
    private val paidEventCallback: app.functions.PaidEventCallback
) : CrackleRtbInterstitialAdListener {
    override fun onAdLoadSucceeded(adData: AdDataFullScreen) {
        val crackleAd = CrackleAd(adData.cpm, 0, 0)
        // Later successes are still queued under InterstitialFormat2 even after a load was
        // reported. An adExpiryTime of 0 or less falls back to 55.
        CrackleAdManager.addAdToQueue(
            context.applicationContext,
            adapter.name,
            AdFormat.InterstitialFormat2,
            ad,
            if (adExpiryTime <= 0) 55 else adExpiryTime,
            crackleAdUnitId,
            crackleAd,
            ""
        )

        // This runs on every success, reported or not. It passes cpm / 1000, turning a
        // per-thousand price into one impression's value.
        paidEventCallback.invoke(adData.cpm / 1000)

        // report once
        if (loadReported.compareAndSet(false, true)) {
            listener.onAdLoaded(adData.cpm)
        }
    }

    override fun onAdLoadFailed(error: AdError) {
        // Successes never decrement the counter, so it reaches 0 only after every request sharing
        // it has failed. It must therefore start at that request count.
        val newCount = counter.decrementAndGet()
        // With a counter of 2 and no success, the first failure leaves 1 and is dropped. The
        // second leaves 0 and forwards its own error code and message.
        if (newCount == 0 && !loadReported.get()) {
            listener.onAdFailedToLoad(
                AdsError(
                    error.code,
                    error.message
                )
            )
        }
    }

    override fun onAdImpression() {}
    override fun onAdDisplayed() {}
    override fun onAdClicked() {}
    override fun onAdDismissed() {}
    override fun onAdFailedToDisplay(errMsg: String) {}
}
