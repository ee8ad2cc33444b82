/*
 * Forwards one interstitial request's result to a `CrackleAdListener` without sharing state with
 * other requests. A success is queued under `AdFormat.AO`, passed to `paidEventCallback` as cpm /
 * 1000, and reported with its cpm. A failure becomes an `AdsError` carrying the same code and
 * message.
 */
package tech.jalvalor.rtb

import tech.jalvalor.s10.ZZS10
import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialAdListener

class SingleInterstitialListener(
    private val listener: CrackleAdListener,
    private val context: Context,
    private val adapter: ZZS10,
    private val ad: CrackleRtbInterstitialAd,
    private val adExpiryTime: Int,
    private val crackleAdUnitId: String,
    private val paidEventCallback: app.functions.PaidEventCallback
) : CrackleRtbInterstitialAdListener {

    override fun onAdLoadSucceeded(adData: AdDataFullScreen) {
        // Width and height are fixed at 0, and only cpm comes from `adData`.
        val crackleAd = CrackleAd(adData.cpm, 0, 0)
        // The ad is queued under AO with an empty key. An adExpiryTime of zero or below falls back to
        // 55, so 0 or -5 becomes 55 while 30 stays 30.
        CrackleAdManager.addAdToQueue(
            context.applicationContext,
            adapter.name,
            AdFormat.AO,
            ad,
            if (adExpiryTime <= 0) 55 else adExpiryTime,
            crackleAdUnitId,
            crackleAd,
            ""
        )
        paidEventCallback.invoke(adData.cpm / 1000)
        // The load is reported once per success, only after the ad is queued and the paid event is
        // sent.
        listener.onAdLoaded(adData.cpm)
    }

    override fun onAdLoadFailed(error: AdError) {
        // Every failure is forwarded, since nothing here counts requests or tracks an earlier
        // load.
        listener.onAdFailedToLoad(
            AdsError(
                error.code,
                error.message
            )
        )
    }

    /**
     * Presentation callbacks are ignored.
     */
    override fun onAdImpression() {}
    override fun onAdDisplayed() {}
    override fun onAdClicked() {}
    override fun onAdDismissed() {}
    override fun onAdFailedToDisplay(errMsg: String) {}
}
