/*
 * Maps each FullScreenContentCallback event onto the matching CrackleAdListener method, except
 * impressions, which go to the injected ImpressionCallback. A failure to show is also reported
 * through VersionReporter.
 */
package tech.jalvalor.ads

import ads.loader.SourceNameBuilder
import ads.loader.VersionReporter
import app.functions.ImpressionCallback
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.s14.ZZS18

/**
 * Rewarded interstitial bridge with no reward listener. Dismissal only forwards onAdDismissed.
 */
class RewardedInterstitialAsRewardedCallback(
    private val adListener: CrackleAdListener,
    private val adManagerAdapter: ZZS18,
    private val impressionCallback: ImpressionCallback,
) : FullScreenContentCallback() {
    override fun onAdClicked() {
        adListener.onAdClicked()
    }

    override fun onAdDismissedFullScreenContent() {
        adListener.onAdDismissed()
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        // The AdsError keeps the SDK's numeric code and message unchanged.
        adListener.onAdFailedToShow(AdsError(adError.code, adError.message))
        val source = SourceNameBuilder.source(adManagerAdapter, StringBuilder("ssp=s"), "&core=1.2.4&sv=")
        // InterstitialAdCallback uses this same prefix, so the report alone does not show which of
        // the two classes sent it.
        val msg = "onAdFailedToShowFullScreenContentRewardedInterstitial=" + adError.message
        val source2 = "&av=1.2.4.0"
        // The report is sent after the listener call, so a listener that throws stops the report
        // from being sent.
        VersionReporter.reportVersion(source, source2, CrackleAdManager, msg)
    }

    override fun onAdImpression() {
        impressionCallback.invoke()
    }

    override fun onAdShowedFullScreenContent() {
        adListener.onAdDisplayed()
    }
}
