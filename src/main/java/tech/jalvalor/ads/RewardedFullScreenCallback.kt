/*
 * Relays full-screen events for a rewarded ad to a CrackleAdListener. It holds no reward listener,
 * so no reward is sent from here. A failure to show is both forwarded and reported under its own
 * message prefix.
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

class RewardedFullScreenCallback(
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
        adListener.onAdFailedToShow(AdsError(adError.code, adError.message))
        // Built from adManagerAdapter plus fixed text fragments; every callback class in this
        // package uses the same pieces.
        val source = SourceNameBuilder.source(adManagerAdapter, StringBuilder("ssp=s"), "&core=1.2.4&sv=")
        val msg = "onAdFailedToShowFullScreenContentRewarded=" + adError.message
        val source2 = "&av=1.2.4.0"
        VersionReporter.reportVersion(source, source2, CrackleAdManager, msg)
    }

    override fun onAdImpression() {
        // Impression events bypass adListener.
        impressionCallback.invoke()
    }

    override fun onAdShowedFullScreenContent() {
        adListener.onAdDisplayed()
    }
}
