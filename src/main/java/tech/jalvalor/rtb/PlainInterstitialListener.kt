/*
 * Forwards a single interstitial request's result straight to a `CrackleAdListener`, with no
 * shared counting. A success is queued in `CrackleAdManager` under `InterstitialFormat`, reported
 * to `paidEventCallback` as cpm / 1000, and then announced through `onAdLoaded`. A failure becomes
 * an `AdsError` with the same code and message.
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

class PlainInterstitialListener(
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
        // Queued under InterstitialFormat with an empty key. An adExpiryTime of 0 or less becomes 55,
        // and any positive value is kept.
        CrackleAdManager.addAdToQueue(
            context.applicationContext,
            adapter.name,
            AdFormat.InterstitialFormat,
            ad,
            if (adExpiryTime <= 0) 55 else adExpiryTime,
            crackleAdUnitId,
            crackleAd,
            ""
        )
        paidEventCallback.invoke(adData.cpm / 1000)
        // This is called on every success, after queuing and the paid event. A second success
        // would therefore report a second load.
        listener.onAdLoaded(adData.cpm)
    }

    override fun onAdLoadFailed(error: AdError) {
        listener.onAdFailedToLoad(
            AdsError(
                error.code,
                error.message
            ))
    }

    /**
     * Display, impression, click and dismiss callbacks are not relayed.
     */
    override fun onAdImpression() {}
    override fun onAdDisplayed() {}
    override fun onAdClicked() {}
    override fun onAdDismissed() {}
    override fun onAdFailedToDisplay(errMsg: String) {}
}
