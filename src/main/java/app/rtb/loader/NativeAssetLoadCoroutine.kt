package app.rtb.loader

import errors.AdSessionState
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbNative
import tracker.TrackingFetcher

/**
 * Stores the fetched markup before loadMrec, which reads it from the ad; a failed fetch fails
 * the load.
 */
suspend fun loadNativeAsset(nativeAd: CrackleRtbNative){
    try{
        val mutableResponse: String =
            TrackingFetcher.fetch(nativeAd.adData.mediaUri?.toString() ?: "")
        nativeAd.adMarkup = mutableResponse
        CrackleRtbNative.loadMrec(nativeAd)
    }catch (e: Throwable){
        nativeAd.listener?.onAdLoadFailed(AdSessionState.SESSION_DATA_ERROR)
    }
}
