package tech.jalvalor.mintegral

import android.content.Context
import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.s5.ZZS12

/**
 * Used as an (Int) -> Unit, where the Int is the ad expiry time given by the caller. The price is
 * reported before the interstitial is queued, under adTag with an empty suffixed tag.
 */
internal class InterstitialLoadFallback(
    private val onPaidEvent: (Double) -> Unit,
    private val bidPrice: Double,
    private val context: Context,
    private val adapter: ZZS12,
    private val interstitialHandler: MBNewInterstitialHandler,
    private val adTag: String,
    private val cpmResult: CrackleAd
) : (Int) -> Unit {
    fun loadFallbackInterstitial(adExpiryTime: Int) {
        onPaidEvent(bidPrice / 1000.0)
        CrackleAdManager.addAdToQueue(context.applicationContext, adapter.name, AdFormat.InterstitialFormat,
            interstitialHandler, adExpiryTime, adTag, cpmResult, "")
    }

    override fun invoke(value: Int) {
        loadFallbackInterstitial(value)
    }
}
