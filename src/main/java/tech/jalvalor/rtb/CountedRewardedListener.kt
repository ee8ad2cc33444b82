/*
 * Relays one rewarded request's load outcome to a `CrackleAdListener` when several requests share
 * `counter` and `loadReported`. Each success queues the rewarded ad under `InterstitialFormat2`
 * and reports cpm / 1000 to `paidEventCallback`. `onAdLoaded` is called only by the success that
 * first sets `loadReported`. Failures count the shared counter down, and only the one reaching
 * zero is forwarded, provided no load was reported. Presentation callbacks, `onUserRewarded`
 * included, are empty.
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
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbRewardedAd
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.data.CrackleReward
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbRewardedAdListener

class CountedRewardedListener(
    private val counter: AtomicInteger,
    private val loadReported: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val context: Context,
    private val adapter: ZZS10,
    private val ad: CrackleRtbRewardedAd,
    private val adExpiryTime: Int,
    private val crackleAdUnitId: String,
    private val paidEventCallback: app.functions.PaidEventCallback
) : CrackleRtbRewardedAdListener {
    override fun onAdLoadSucceeded(adData: AdDataFullScreen) {
        val crackleAd = CrackleAd(adData.cpm, 0, 0)
        // Every success is queued, including ones arriving after another request already reported
        // a load. An adExpiryTime of 0 or less becomes 55.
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

        // The paid event fires for each success, even one whose `onAdLoaded` is suppressed because
        // another request reported first.
        paidEventCallback.invoke(adData.cpm / 1000)

        // report once
        if (loadReported.compareAndSet(false, true)) {
            listener.onAdLoaded(adData.cpm)
        }
    }

    override fun onAdLoadFailed(error: AdError) {
        // With counter 3, one success and two failures, the count ends at 1 and nothing is
        // forwarded. A success landing between this decrement and the `get` below also makes the
        // error drop.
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
    override fun onUserRewarded(rwd: CrackleReward) {}
    override fun onAdDismissed() {}
    override fun onAdFailedToDisplay(errMsg: String) {}
}
