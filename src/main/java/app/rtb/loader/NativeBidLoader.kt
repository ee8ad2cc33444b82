/*
 * Builds a bid request from the native ad's context, unit id and floor price, decodes the returned
 * JSON into a BidResponse, copies its fields onto the ad, then calls
 * CrackleRtbNative.parseResponse. Missing data, or any exception during decoding or parsing, is
 * reported to the listener.
 */
package app.rtb.loader

import bidding.BidService
import api.BidApi
import errors.AdSessionState
import session.AdSessionStore
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbNative
import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse

/**
 * Requests a bid for [nativeAd], stores the parsed response fields on it and
 * then hands over to [CrackleRtbNative.parseResponse].
 */
suspend fun loadNativeBid(nativeAd: CrackleRtbNative) {
    // A null context skips the request entirely, so bidData stays null and the NO_DATA path below
    // is taken.
    val bidData = nativeAd.context?.let {
        BidService.generateBidRequest(it, nativeAd.adUnitId, nativeAd.floorPrice, 4, null)
    }
    val data = bidData?.data as String?
    if (data == null) {
        nativeAd.listener?.onAdLoadFailed(AdSessionState.NO_DATA)
        return
    }

    runCatching {
        val bidResponse = BidApi.json.decodeFromString(BidResponse.serializer(), data)
        nativeAd.bidResponse = bidResponse
        nativeAd.adMarkup = bidResponse?.adm ?: ""
        nativeAd.price = bidResponse?.price ?: 0.00
        nativeAd.sessionId = bidResponse?.impressionTracker
        nativeAd.placementId = bidResponse?.clickTracker
        nativeAd.adId = bidResponse?.viewabilityUrl
        nativeAd.logTag = AdSessionStore.create(
            bidResponse?.impressionTracker ?: ""
        )
        nativeAd.errorEvent = bidResponse?.demandPartner ?: ""
        // This sets a shared flag, enabled only when logEnabled is exactly 1.
        BidService.loggingEnabled.set(bidResponse?.logEnabled == 1)
        CrackleRtbNative.parseResponse(nativeAd)
    }.onFailure {
        nativeAd.listener?.onAdLoadFailed(AdSessionState.PARSE_ERROR)
    }
}
