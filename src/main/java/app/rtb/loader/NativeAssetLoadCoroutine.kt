package app.rtb.loader

import tech.jalvalor.cracklertbsdk.ads.CrackleRtbNative
import tracker.TrackingFetcher

/**
 * Stores the fetched markup before loadMrec, which reads it from the ad.
 */
suspend fun loadNativeAsset(nativeAd: CrackleRtbNative){
    try{
        val mutableResponse: String =
            TrackingFetcher.fetch(nativeAd.adData.mediaUri?.toString() ?: "")
        nativeAd.adMarkup = mutableResponse
        CrackleRtbNative.loadMrec(nativeAd)
    }catch (e: Throwable){
        // load failures are ignored
    }
}
