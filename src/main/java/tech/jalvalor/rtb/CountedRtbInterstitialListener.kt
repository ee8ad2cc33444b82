/*
 * Relays one RTB interstitial request's outcome when several requests share an `AtomicInteger`
 * countdown and an `AtomicBoolean` load flag. Each success is queued in `CrackleAdManager` under
 * `AdFormat.RI` and reported to `paidEventCallback` as cpm / 1000. The success that first sets the
 * flag calls `onAdLoaded`. Each failure decrements the counter, and only a failure reaching zero
 * with no load reported is forwarded.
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

class CountedRtbInterstitialListener(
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
        // Every success is queued under `RI` with an empty last argument. An `adExpiryTime` of 0
        // or below becomes 55, so -1 gives 55 while 40 stays 40.
        CrackleAdManager.addAdToQueue(
            context.applicationContext,
            adapter.name,
            AdFormat.RI,
            ad,
            if (adExpiryTime <= 0) 55 else adExpiryTime,
            crackleAdUnitId,
            crackleAd,
            ""
        )

        paidEventCallback.invoke(adData.cpm / 1000)

        // `compareAndSet` lets only one of the listeners sharing `loadReported` win, even when
        // successes arrive on different threads at once.
        if (loadReported.compareAndSet(false, true)) {
            listener.onAdLoaded(adData.cpm)
        }
    }

    override fun onAdLoadFailed(error: AdError) {
        // A failure is dropped if it leaves the count above 0 or arrives after any load was
        // reported.
        val newCount = counter.decrementAndGet()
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
