package app.rtb.loader

import app.video.omid.VastParser
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbRewardedAd

/** Parses the ad's markup with [VastParser]. */
internal class AdLoadTimeout(private val ad: CrackleRtbRewardedAd) {

    /**
     * Nothing is caught here, so parser exceptions reach the caller.
     */
    suspend fun run(): Boolean = VastParser(ad.adMarkup, 30).fetchWrapper() != null
}
