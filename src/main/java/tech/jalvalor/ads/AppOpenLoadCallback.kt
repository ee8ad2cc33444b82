/*
 * Handles the outcome of one app-open load in a group of loads sharing pendingLoads and notified.
 * A loaded ad is queued in CrackleAdManager under the AO format with its price and expiry, and its
 * paid events are wired to paidEventCallback. Only the first success in the group notifies the
 * listener. Failures count down the shared counter, and the last one reports only if nothing
 * loaded.
 */
package tech.jalvalor.ads

import ads.loader.RatioHelper
import ads.loader.ResponseInfoLogger
import android.content.Context
import app.functions.PaidEventCallback
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.s14.ZZS18
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener

/**
 * pendingLoads comes last here and context first, unlike the other load callbacks, so callers
 * passing arguments by position must follow this order.
 */
class AppOpenLoadCallback(
    private val context: Context,
    private val price: Double,
    private val adManagerAdapter: ZZS18,
    private val adPosition: Int,
    private val adId: String,
    private val notified: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val paidEventCallback: PaidEventCallback,
    private val pendingLoads: AtomicInteger
) : AppOpenAd.AppOpenAdLoadCallback() {
    override fun onAdLoaded(ad: AppOpenAd) {
        val responseInfo = ad.responseInfo.toString()
        CrackleAdManager.processGamInteraction(
            context = context,
            responseInfo = responseInfo
        )

        // A non-positive adPosition such as 0 gives an expiry of 230; a positive one such as 12 is
        // used directly.
        CrackleAdManager.addAdToQueue(
            context = context.applicationContext,
            SSP = adManagerAdapter.name,
            adType = AdFormat.AO,
            bidResponse = ad,
            adExpiryTime = adPosition.takeIf { adPosition > 0 } ?: 230,
            adUnitId = adId,
            crackleAd = CrackleAd(
                eCpm = price,
                width = 0,
                height = 0
            ),
            adRequestId = ""
        )

        // The listener stays on the ad, so every later paid event is scaled and forwarded to
        // paidEventCallback.
        ad.setOnPaidEventListener {
            reportPaidEvent(paidEventCallback, it)
        }

        // Setting notified here also stops the group's final failure from reporting, since that
        // path requires notified to be false.
        if (notified.compareAndSet(false, true)) {
            listener.onAdLoaded(price)
        }
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        val responseInfo = adError.responseInfo
        if (responseInfo != null) {
            ResponseInfoLogger.logResponseInfo(responseInfo, "toString(...)", CrackleAdManager, context)
        }
        // Success never decrements, so after one success and two failures out of three, the
        // counter sits at 1 and nothing is reported.
        if (pendingLoads.decrementAndGet() == 0 && !notified.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }

    private companion object {
        fun reportPaidEvent(paidEventCallback: PaidEventCallback, adValue: AdValue) {
            // valueMicros counts millionths of a currency unit, hence the 1000000 divisor passed
            // alongside it.
            RatioHelper.reportRatio(
                adValue.valueMicros,
                1000000,
                paidEventCallback
            )
        }
    }

}
