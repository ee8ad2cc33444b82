/*
 * Sends one bid request, decodes the JSON reply into a BidResponse and copies the markup, the
 * logging flag, the partner key and a new session id onto the ad. It then takes one of two paths:
 * VAST markup goes to VastLoader on an IO coroutine, and load returns without waiting for it; any
 * other markup finishes loading at once. The listener gets EMPTY_RESPONSE when no data came back,
 * and INVALID_RESPONSE for anything thrown during decoding or setup.
 */
package app.rtb.loader

import android.content.Context
import api.BidApi
import loader.VastLoader
import bidding.BidService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import errors.AdSessionState
import session.AdSessionStore
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbRewardedAd
import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse

/**
 * Requests a bid for the given price, parses the response onto [ad], and
 * either processes the markup as VAST in the background or finishes loading
 * right away.
 */
internal class BidLoader(
    private val context: Context,
    private val ad: CrackleRtbRewardedAd,
    private val price: Double,
) {
    suspend fun load() {
        val state = BidService.generateBidRequest(context, ad.adUnitId, price, 3, null)
        val data = state.data
        if (data != null) {
            try {
                val bidResponse = BidApi.json.decodeFromString(
                        BidResponse.serializer(),
                        data,
                )

                ad.bidResponse = bidResponse
                // A missing adm becomes "", which fails the "<VAST" check below and so takes the
                // non-VAST path.
                ad.adMarkup = bidResponse?.adm ?: ""
                // This is a shared global flag, turned on only when logEnabled is exactly 1; a
                // null or any other value turns it off.
                BidService.loggingEnabled.set(ad.bidResponse?.logEnabled == 1)
                ad.logKey = ad.bidResponse?.demandPartner ?: ""

                // The session is keyed by the impression tracker, or by "" when there is none, and
                // its id becomes the ad's log tag.
                val sessionId = AdSessionStore.create(ad.bidResponse?.impressionTracker ?: "")
                ad.logTag = sessionId

                try {
                    // Only an explicit 0 disables downloads; a missing key or a non-integer value
                    // leaves the flag as it was. A value that is an object or array makes
                    // jsonPrimitive throw, which also disables downloads.
                    val sizeRaw = ad.bidResponse?.customParams?.get("offline_ad_storage_size")
                    val sizeValue = sizeRaw?.jsonPrimitive?.intOrNull
                    if (sizeValue == 0) ad.isDownloadEnabled.set(false)
                } catch (_: Throwable) {
                    ad.isDownloadEnabled.set(false)
                }

                // This is a case-sensitive substring test on the raw markup.
                if (ad.adMarkup.contains("<VAST")) {
                    // The scope is not tied to any lifecycle. Exceptions thrown inside VastLoader
                    // here do not reach the surrounding catch.
                    CoroutineScope(Dispatchers.IO).launch {
                        VastLoader(ad).load()
                    }
                } else {
                    ad.isNonVast.set(false)
                    ad.finishLoad()
                }
            } catch (_: Throwable) {
                // Exceptions from finishLoad in the non-VAST branch also end up here.
                ad.listener?.onAdLoadFailed(AdSessionState.INVALID_RESPONSE)
            }
        } else {
            ad.listener?.onAdLoadFailed(AdSessionState.EMPTY_RESPONSE)
        }
    }
}
