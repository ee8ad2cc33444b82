/*
 * Bridges the Google Mobile Ads full-screen callbacks to a CrackleAdListener. Click, dismissal and
 * display events are forwarded one-to-one, and a failure to show is also reported through
 * VersionReporter.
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

class InterstitialAdCallback(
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
        // The listener hears about the failure first, with the SDK error code and message copied
        // into an AdsError; the report follows.
        adListener.onAdFailedToShow(AdsError(adError.code, adError.message))
        val source = SourceNameBuilder.source(adManagerAdapter, StringBuilder("ssp=s"), "&core=1.2.4&sv=")
        // RewardedInterstitialAsRewardedCallback uses this same prefix, so the message alone does
        // not show which of the two classes sent a report.
        val msg = "onAdFailedToShowFullScreenContentRewardedInterstitial=" + adError.message
        val source2 = "&av=1.2.4.0"
        VersionReporter.reportVersion(source, source2, CrackleAdManager, msg)

    }

    override fun onAdImpression() {
        // Impressions go to the injected callback, not to adListener.
        impressionCallback.invoke()
    }

    override fun onAdShowedFullScreenContent() {
        adListener.onAdDisplayed()
    }

}
