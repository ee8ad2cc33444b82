/*
 * Reports a bid price and then queues an app-open ad once a bid result code arrives, so an
 * instance can be passed wherever a function from Int to Unit is expected. Invoking it delegates
 * to loadAppOpenAfterPriceReport, which first hands price and paidCallback to BidPriceReporter and
 * only then queues the ad with CrackleAdManager.
 */
package tech.jalvalor.mintegral

import app.ads.BidPriceReporter
import android.content.Context
import com.mbridge.msdk.out.MBSplashHandler
import kotlin.collections.listOf
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleAdManager

class AppOpenBidResultCallback(
    private val paidCallback: (Double) -> Unit,
    private val price: Double,
    private val context: Context,
    private val adapter: ZZS5,
    private val handler: MBSplashHandler,
    private val unitId: String,
    private val adSlot: String?,
    private val ad: CrackleAd
) : (Int) -> Unit {
    fun loadAppOpenAfterPriceReport(bidResultCode: Int) {
        BidPriceReporter.report(price, 1000.0, paidCallback)
        // The splash handler and unit id travel together as one two-element list, with the
        // application context and an empty request id.
        CrackleAdManager.addAdToQueue(
            context = context.applicationContext,
            networkName = adapter.name,
            adFormat = AdFormat.AppOpenFormat,
            ad = listOf(handler, unitId),
            bidResultCode = bidResultCode,
            adSlot = adSlot,
            crackleAd = ad,
            adRequestId = ""
        )
    }

    override fun invoke(bidResultCode: Int) {
        loadAppOpenAfterPriceReport(bidResultCode)
    }
}
