/*
 * Handles the outcome of one Ad Manager interstitial request among several that share a
 * pending-request counter and a loaded flag. On success it passes the response info to
 * CrackleAdManager, queues the ad at the given price, and forwards each paid event in currency
 * units. Only the first success among the sharing callbacks notifies the listener. Each failure
 * counts down the shared counter, and the listener hears of a failure only when the count reaches
 * zero and nothing has loaded.
 */
package tech.jalvalor.ads2

import tech.jalvalor.core_sdk.ssp.SSP

import android.content.Context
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

internal class AdManagerInterstitialLoadCallback(
    private val remainingRequests: AtomicInteger,
    private val loaded: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val context: Context,
    private val price: Double,
    private val adapter: SSP,
    private val adExpiryTime: Int,
    private val adUnitId: String,
    private val paidEventCallback: (Double) -> Unit
) : AdManagerInterstitialAdLoadCallback() {
    override fun onAdLoaded(ad: AdManagerInterstitialAd) {
        CrackleAdManager.processGamInteraction(context, ad.responseInfo.toString())
        val crackleAd = CrackleAd(price, 0, 0)
        // Queued under the app context; an adExpiryTime of zero or less falls back to 230.
        CrackleAdManager.addAdToQueue(
            context.applicationContext,
            adapter.name,
            AdFormat.InterstitialFormat,
            ad,
            if (adExpiryTime <= 0) 230 else adExpiryTime,
            adUnitId,
            crackleAd,
            ""
        )
        // AdValue reports micros, so dividing by a million gives currency units; for example,
        // 1,500,000 micros becomes 1.5.
        ad.setOnPaidEventListener { adValue ->
            paidEventCallback(adValue.valueMicros / 1000000.0)
        }
        // compareAndSet lets only one of the callbacks that share this flag fire onAdLoaded, even
        // if several requests succeed.
        if (loaded.compareAndSet(false, true)) {
            listener.onAdLoaded(price)
        }
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let { responseInfo ->
            CrackleAdManager.processGamInteraction(context, responseInfo.toString())
        }
        // Only failures count down. With three requests that all fail, the third failure takes the
        // count from 1 to 0, and only that last error's code and message reach the listener.
        if (remainingRequests.decrementAndGet() == 0 && !loaded.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }
}
