/*
 * Runs VAST parsing of the ad markup on the given scope and races it against a timeout. The
 * outcome becomes either a stored VastAd plus handleBidResponse, or one failure report. A null
 * result is split into a timeout or a missing-media failure by the elapsed time. A parse, timeout
 * or handling exception all end in the catch block.
 */
package app.rtb.loader

import app.video.omid.TrackingUrlFirer
import app.video.omid.VastParser
import bidding.BidService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd
import tech.jalvalor.cracklertbsdk.vast.VastAd

/**
 * One-shot coroutine that parses the VAST markup within a 5 s timeout. On success:
 * stores the parsed VastAd on the ad and dispatches to the creative handler. On failure:
 * fires the appropriate onAdLoadFailed (codes 100/401/1000) and logs the error.
 */
class VastParseJob(
    private val ad: CrackleRtbInterstitialAd,
) {
    suspend fun execute(scope: CoroutineScope) {
        // The start time is taken before launching the parse so the later elapsed-time check
        // covers the whole wait.
        val adLoaderStartTime = System.currentTimeMillis()
        try {
            val deferredParse =
                scope.async {
                    VastParser(ad.adMarkup, 0).fetchWrapper()
                }

            val vastData: VastAd? =
                withTimeoutOrNull(5_000L) {
                    deferredParse.await()
                }
            // Cancelling stops a parse that is still running after a timeout. A completed deferred
            // is not affected.
            deferredParse.cancel()

            handleVastAd(vastData, adLoaderStartTime)
        } catch (e: Throwable) {
            ad.adListener?.onAdLoadFailed(
                AdError(
                    100,
                    "Vast parsing failed.",
                ),
            )
            BidService.logError(
                ad.logTag,
                "Sdk Ver: 2.2.18 Vast Parsing Failed Error Time is : " + System.currentTimeMillis() + "\nAdm is \n " + ad.adMarkup +
                    "\nError Is: " + e.message,
                ad.logFilePath,
            )
        }
    }

    private fun handleVastAd(
        vastData: VastAd?,
        adLoaderStartTime: Long,
    ) {
        // Null means either the timeout expired or fetchWrapper itself returned null. The two are
        // told apart only by elapsed time.
        if (vastData == null) {
            val vastParseCompleteTime = System.currentTimeMillis()
            val timeTaken = vastParseCompleteTime - adLoaderStartTime
            // For example, null after 5,000 ms counts as a timeout (1000), while null after 1,200
            // ms is reported as missing media (401).
            if (timeTaken >= 5_000L) {
                ad.adListener?.onAdLoadFailed(
                    AdError(1_000, "Vast Parsing Timeout Error"),
                )
                BidService.logError(
                    ad.logTag,
                    "Sdk Ver: 2.2.18" +
                        " Vast Parsing Timeout Error" +
                        " Time is : " + vastParseCompleteTime + "\nAdm is \n " + ad.adMarkup,
                    ad.logFilePath,
                )
            } else {
                ad.adListener?.onAdLoadFailed(
                    AdError(
                        401,
                        "Media File Absent Error",
                    ),
                )
                // This fires the error URLs of the VastAd stored on the ad before this run, since
                // the new parse produced none. The field is cleared afterwards.
                ad.vastData?.errorUrls?.let { errorUrls ->
                    TrackingUrlFirer.fire(errorUrls, 401)
                }
                BidService.logError(
                    ad.logTag,
                    "Sdk Ver: 2.2.18" +
                        " Media File Absent Error" +
                        " Time is : " + vastParseCompleteTime + "\nAdm is \n " + ad.adMarkup,
                    ad.logFilePath,
                )
            }
            ad.vastData = null
        } else {
            // The parsed ad is stored before the media check, so it stays on the ad even when the
            // load fails.
            ad.vastData = vastData
            val creative = vastData.creative
            // A creative without a media file list still counts as playable; only an empty list fails.
            if (creative == null || creative.mediaFiles?.isEmpty() == true) {
                ad.adListener?.onAdLoadFailed(
                    AdError(
                        401,
                        "Media File Absent Error",
                    ),
                )
                vastData.errorUrls?.let { errorUrls ->
                    TrackingUrlFirer.fire(errorUrls, 401)
                }
                BidService.logError(
                    ad.logTag,
                    "Sdk Ver: 2.2.18" +
                        " Media File Absent Error" +
                        " Time is : " + System.currentTimeMillis() + "\nAdm is \n " + ad.adMarkup,
                    ad.logFilePath,
                )
            } else {
                // Called only when a creative exists and its media file list is null or non-empty.
                ad.handleBidResponse()
            }
        }
    }
}
