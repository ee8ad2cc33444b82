package loader

import android.content.Context
import api.BidApi
import app.rtb.loader.VastParseJob
import bidding.BidService
import errors.AdSessionState
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import session.AdSessionStore
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd
import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse

/**
 * Asks the bid server for an interstitial at [floorPrice], keeps the bid on the ad, then parses
 * VAST markup as video or finishes loading HTML markup.
 */
internal class LoadAdCoroutine(
    private val context: Context,
    private val ad: CrackleRtbInterstitialAd,
    private val floorPrice: Double,
) {
    suspend fun load() = coroutineScope {
        val data = BidService.generateBidRequest(context, ad.adUnitId, floorPrice, 2, null).data
        if (data == null) {
            ad.adListener?.onAdLoadFailed(AdSessionState.EMPTY_RESPONSE)
            return@coroutineScope
        }
        try {
            val bidResponse = BidApi.json.decodeFromString(BidResponse.serializer(), data)
            ad.bidResponse = bidResponse
            ad.adMarkup = bidResponse.adm
            // Only logEnabled == 1 turns the shared logging flag on.
            BidService.loggingEnabled.set(bidResponse.logEnabled == 1)
            ad.logFilePath = bidResponse.demandPartner
            ad.logTag = AdSessionStore.create(bidResponse.impressionTracker ?: "")
            // An offline storage size of 0 turns asset caching off.
            if (bidResponse.customParams?.get("offline_ad_storage_size")?.jsonPrimitive?.intOrNull == 0) {
                ad.isCachingEnabled.set(false)
            }
        } catch (_: Throwable) {
            ad.adListener?.onAdLoadFailed(AdSessionState.INVALID_RESPONSE)
            return@coroutineScope
        }
        if (ad.adMarkup.contains("<VAST")) {
            VastParseJob(ad).execute(this)
        } else {
            ad.isDirectShow.set(false)
            ad.finishLoad()
        }
    }
}
