/*
 * Receives one rewarded-ad load result. A loaded ad has its response info processed, is queued in
 * CrackleAdManager under AdFormat.R and gets a paid-event listener. The Crackle listener is told
 * of a load once across callbacks sharing the loaded flag. A failure is logged, and it reaches the
 * listener only as the last outstanding request with nothing loaded.
 */
package tech.jalvalor.ads2

import app.ads.tasks.RatioReporter
import ads.loader.ResponseInfoLogger
import app.functions.PaidEventCallback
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

internal class RewardedAdCallback(private val remaining: AtomicInteger, private val loaded: AtomicBoolean,
                                  private val listener: CrackleAdListener, private val context: Context,
                                  private val price: Double, private val adapter: ZZS17,
                                  private val ttl:Int,
                                  private val adUnitId:String,
                                  private val paidEventCallback: PaidEventCallback) : RewardedAdLoadCallback() {
    override fun onAdFailedToLoad(error: LoadAdError) {
        error.responseInfo?.let { ResponseInfoLogger.log(it, "toString(...)", CrackleAdManager, context) }
        // With remaining 3, failures one and two are swallowed. The third reports its own code and
        // message if loaded is false.
        if (remaining.decrementAndGet() == 0 && !loaded.get()) {
            listener.onAdFailedToLoad(AdsError(error.code,error.message))
        }
    }

    override fun onAdLoaded(ad: RewardedAd) {

        CrackleAdManager.processGamInteraction(context ,ad.responseInfo.toString()!!)
        val crackleAd = CrackleAd(
            price,
            0,0
        )
        // The ttl is used as given when positive, and 230 replaces 0 or any negative value. The
        // CrackleAd carries only the price, with 0 for both other fields.
        CrackleAdManager.addAdToQueue(context.applicationContext,
            adapter.name,
            AdFormat.R,
            ad,
            if(ttl<=0)230 else ttl,
            adUnitId,
            crackleAd,
            "")
        // The revenue hook is attached after queueing, and revenue is reported per paid event from
        // valueMicros with a divisor of 1,000,000.
        ad.setOnPaidEventListener { adValue ->
            RatioReporter.reportRevenue(adValue.valueMicros, 1000000, paidEventCallback)
        }
        // Loads do not touch remaining. Once this flag is true, every later failure among the
        // sharing callbacks is suppressed.
        if (loaded.compareAndSet(false, true)) {
            listener.onAdLoaded(price)
        }
    }
}
