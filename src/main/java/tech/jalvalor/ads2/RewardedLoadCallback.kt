/*
 * Handles the outcome of one rewarded ad request among several that share a pending-request
 * counter and a loaded flag. A loaded ad's response info goes to CrackleAdManager, and the ad is
 * queued with its price, expiry and unit id. Its paid events are then forwarded in currency units.
 * Only the first success among the sharing callbacks notifies the listener. Each failure counts
 * down the shared counter, and a failure is reported only when the count reaches zero with nothing
 * loaded.
 */
package tech.jalvalor.ads2

import tech.jalvalor.core_sdk.ssp.SSP

import android.content.Context
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener

internal class RewardedLoadCallback(
    private val remainingRequests: AtomicInteger,
    private val loaded: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val context: Context,
    private val price: Double,
    private val adapter: SSP,
    private val adExpiryTime: Int,
    private val adUnitId: String,
    private val paidEventCallback: (Double) -> Unit
) : RewardedAdLoadCallback() {
    override fun onAdLoaded(ad: RewardedAd) {
        CrackleAdManager.processGamInteraction(context, ad.responseInfo.toString())
        val crackleAd = CrackleAd(price, 0, 0)
        // Queued under the app context as InterstitialFormat2; an adExpiryTime of zero or less falls
        // back to 230.
        CrackleAdManager.addAdToQueue(
            context.applicationContext,
            adapter.name,
            AdFormat.InterstitialFormat2,
            ad,
            if (adExpiryTime <= 0) 230 else adExpiryTime,
            adUnitId,
            crackleAd,
            ""
        )
        // Micros are divided by a million before the callback; for example, 2,000,000 becomes 2.0.
        ad.setOnPaidEventListener { adValue ->
            paidEventCallback(adValue.valueMicros / 1000000.0)
        }
        // The compare-and-set guarantees a single onAdLoaded across all callbacks that share the
        // flag.
        if (loaded.compareAndSet(false, true)) {
            listener.onAdLoaded(price)
        }
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let { responseInfo ->
            CrackleAdManager.processGamInteraction(context, responseInfo.toString())
        }
        // With two requests, the first failure takes the count from 2 to 1 and reports nothing;
        // the second takes it to 0 and reports its own error unless an ad has loaded.
        if (remainingRequests.decrementAndGet() == 0 && !loaded.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }
}
