/*
 * Handles the outcome of one rewarded load in a group of loads sharing pendingLoads and notified.
 * On success the ad is queued in CrackleAdManager as RewardedFormat with its price and an expiry
 * taken from adPosition. Its paid events are routed to paidEventCallback, and the first success in
 * the group notifies the listener. On failure the shared count drops, and only a final failure
 * with no success reports the error.
 */
package tech.jalvalor.ads

import ads.loader.RatioHelper
import ads.loader.ResponseInfoLogger
import android.content.Context
import app.functions.PaidEventCallback
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.s14.ZZS18
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener

/** Notifies loaded exactly once if any pending load succeeds. */
class RewardedLoadCallback(
    private val pendingLoads: AtomicInteger,
    private val notified: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val context: Context,
    private val price: Double,
    private val adManagerAdapter: ZZS18,
    private val adPosition: Int,
    private val adId: String,
    private val paidEventCallback: PaidEventCallback
) : RewardedAdLoadCallback() {

    override fun onAdLoaded(ad: RewardedAd) {
        val responseInfo = ad.responseInfo.toString()
        CrackleAdManager.processGamInteraction(
            context = context,
            responseInfo = responseInfo
        )

        // The expiry is adPosition when positive, for instance 60, and 230 otherwise. Size fields
        // are 0 and the request id is empty.
        CrackleAdManager.addAdToQueue(
            context = context.applicationContext,
            SSP = adManagerAdapter.name,
            adType = AdFormat.RewardedFormat,
            bidResponse = ad,
            adExpiryTime = adPosition.takeIf { adPosition > 0 }
                ?: 230,
            adUnitId = adId,
            crackleAd = CrackleAd(
                eCpm = price,
                width = 0,
                height = 0
            ),
            adRequestId = ""
        )

        // Every paid event the ad raises after loading is converted through reportPaidEvent.
        ad.setOnPaidEventListener {
            reportPaidEvent(paidEventCallback, it)
        }

        // Only the callback that flips notified from false to true reports. A second success still
        // queues its ad but does not notify.
        if (notified.compareAndSet(false, true)) {
            listener.onAdLoaded(price)
        }
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        val responseInfo = adError.responseInfo
        if (responseInfo != null) {
            ResponseInfoLogger.logResponseInfo(responseInfo, "toString(...)", CrackleAdManager, context)
        }
        // Three loads failing one by one bring the count to 2, 1 and 0. Only the last reports, and
        // only if no success set notified.
        if (pendingLoads.decrementAndGet() == 0 && !notified.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }

    private companion object {
        fun reportPaidEvent(paidEventCallback: PaidEventCallback, adValue: AdValue) {
            // valueMicros is in millionths of the currency unit, so it is reported against a scale
            // of 1000000.
            RatioHelper.reportRatio(
                adValue.valueMicros,
                1000000,
                paidEventCallback
            )
        }
    }

}
