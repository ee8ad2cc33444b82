/*
 * Builds a VastParser over the interstitial ad's markup and returns its fetchWrapper result.
 */
package app.rtb.loader

import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd
import app.video.omid.VastParser

suspend fun interstitialAdCoroutine(interstitialAd: CrackleRtbInterstitialAd) =
    VastParser(interstitialAd.adMarkup, 5).fetchWrapper()
