/*
 * Forwards the full-screen events of an interstitial ad to a CrackleAdListener and runs the
 * ImpressionCallback on impression. When a show fails, the listener receives an AdsError carrying
 * the ad error's code and message. The same failure is then reported through SdkVersionReporter,
 * using a string assembled by NameAppender from the SSP name.
 */
package tech.jalvalor.ads2

import tech.jalvalor.core_sdk.ssp.SSP

import app.functions.ImpressionCallback
import app.ads.tasks.NameAppender
import app.ads.tasks.SdkVersionReporter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener

class InterstitialFullScreenCallback(
    private val listener: CrackleAdListener,
    private val adManager: SSP,
    private val impressionCallback: ImpressionCallback
) :
    FullScreenContentCallback() {

    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdDismissedFullScreenContent() {
        listener.onAdDismissed()
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        listener.onAdFailedToShow(
            AdsError(adError.code, adError.message)
        )
        // The prefix marks the interstitial format; AppOpenFullScreenCallback sends an otherwise
        // identical report with its own prefix.
        val message = "onAdFailedToShowFullScreenContentInterstitial=${adError.message}"
        // NameAppender gets a fresh builder on each call, so nothing accumulates between failures.
        SdkVersionReporter.report(
            NameAppender.append(adManager, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
            "&av=1.2.4.0",
            CrackleAdManager,
            message
        )
    }

    override fun onAdImpression() {
        impressionCallback.invoke()
    }

    override fun onAdShowedFullScreenContent() {
        listener.onAdDisplayed()
    }
}
