/*
 * Relays one RTB rewarded request's load outcome when several requests share a countdown `counter`
 * and a `loadReported` flag. A success queues the ad in `CrackleAdManager`, reports cpm / 1000 as
 * a paid event, and calls `onAdLoaded` only if it is the first to set the flag. A failure
 * decrements the counter and is forwarded as an `AdsError` only when it empties the counter before
 * any load. Display, click, dismiss and reward callbacks are ignored.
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

class CountedRtbRewardedListener(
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
        // Queued under RI with an empty key for every success, not only the first. An adExpiryTime of
        // zero or below is replaced by 55.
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

        // The paid event is sent for every success, including ones whose load report is skipped.
        paidEventCallback.invoke(adData.cpm / 1000)

        // report once
        if (loadReported.compareAndSet(false, true)) {
            listener.onAdLoaded(adData.cpm)
        }
    }

    override fun onAdLoadFailed(error: AdError) {
        // With a single request the counter starts at 1, so its failure drops it to 0 and is
        // forwarded at once.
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
    /**
     * The reward callback is empty, so this listener passes no reward on.
     */
    override fun onUserRewarded(rwd: CrackleReward) {}
    override fun onAdDismissed() {}
    override fun onAdFailedToDisplay(errMsg: String) {}
}
