package loader

import app.video.omid.TrackingUrlFirer
import app.video.omid.VastParser
import bidding.BidService
import kotlinx.coroutines.withTimeoutOrNull
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbRewardedAd

/**
 * Parses a rewarded ad's VAST markup within 5 s and hands the ad on to be loaded, or reports why
 * it cannot play: 1000 when parsing timed out, 401 when there is no media file to play.
 */
internal class VastLoader(private val ad: CrackleRtbRewardedAd) {
    suspend fun load() {
        val start = System.currentTimeMillis()
        val vastAd = withTimeoutOrNull(5_000L) { VastParser(ad.adMarkup, 30).fetchWrapper() }
        when {
            vastAd == null && System.currentTimeMillis() - start >= 5_000L -> fail(1_000, "Vast Parsing Timeout Error")
            vastAd?.creative?.mediaFiles.isNullOrEmpty() -> {
                fail(401, "Media File Absent Error")
                vastAd?.errorUrls?.let { TrackingUrlFirer.fire(it, 401) }
            }
            else -> {
                ad.vastAd = vastAd
                CrackleRtbRewardedAd.processLoadedBid(ad)
            }
        }
    }

    private fun fail(code: Int, message: String) {
        ad.listener?.onAdLoadFailed(AdError(code, message))
        BidService.logError(
            ad.logTag,
            "Sdk Ver: 2.2.18 $message Time is : ${System.currentTimeMillis()}\nAdm is \n ${ad.adMarkup}",
            ad.logKey
        )
    }
}
