/*
 * Handles the outcome of one Ad Manager interstitial load that runs alongside other loads sharing
 * pendingLoads and notified. On success the ad is queued in CrackleAdManager with its price and
 * expiry, and a paid-event listener is attached. The first success across the group then reports
 * onAdLoaded. On failure the shared counter drops, and only the failure that brings it to zero,
 * with no success yet, reports onAdFailedToLoad. The caller must set pendingLoads to the number of
 * loads started before any of these callbacks can fire.
 */
package tech.jalvalor.ads

import ads.loader.RatioHelper
import ads.loader.ResponseInfoLogger
import android.content.Context
import app.functions.PaidEventCallback
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.s14.ZZS18
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener

/** Google Ad Manager interstitial load callback. */
class AdManagerInterstitialCallback(
    private val pendingLoads: AtomicInteger,
    private val notified: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val context: Context,
    private val price: Double,
    private val adManagerAdapter: ZZS18,
    private val adPosition: Int,
    private val adId: String,
    private val paidEventCallback: PaidEventCallback
) : AdManagerInterstitialAdLoadCallback() {

    override fun onAdLoaded(ad: AdManagerInterstitialAd) {
        val responseInfo = ad.responseInfo.toString()
        CrackleAdManager.processGamInteraction(
            context = context,
            responseInfo = responseInfo
        )

        // adPosition doubles as the expiry time: 5 is passed as is, while 0 or -3 falls back to
        // 230. Width and height go in as 0 and the request id as empty.
        CrackleAdManager.addAdToQueue(
            context = context.applicationContext,
            SSP = adManagerAdapter.name,
            adType = AdFormat.InterstitialFormat,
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

        // Each paid event reported later for this ad goes through reportPaidEvent with the
        // callback captured at construction.
        ad.setOnPaidEventListener {
            reportPaidEvent(paidEventCallback, it)
        }

        // compareAndSet lets only one success among all callbacks sharing notified report a load.
        // Once set, it also silences a later last failure, because onAdFailedToLoad checks
        // notified.
        if (notified.compareAndSet(false, true)) {
            listener.onAdLoaded(price)
        }
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        val responseInfo = adError.responseInfo
        if (responseInfo != null) {
            ResponseInfoLogger.logResponseInfo(responseInfo, "toString(...)", CrackleAdManager, context)
        }
        // With pendingLoads at 3, failures take it to 2, 1 and 0, and only the third reports,
        // provided nothing has loaded. This callback decrements only on failure.
        if (pendingLoads.decrementAndGet() == 0 && !notified.get()) {
            listener.onAdFailedToLoad(
                AdsError(
                    adError.code,
                    adError.message
                )
            )
        }
    }

    private companion object {
        /**
         * valueMicros is in millionths of the currency unit, so 1000000 is passed with it as the
         * scale.
         */
        fun reportPaidEvent(paidEventCallback: PaidEventCallback, adValue: AdValue) {
            RatioHelper.reportRatio(
                adValue.valueMicros,
                1000000,
                paidEventCallback
            )
        }
    }
}
