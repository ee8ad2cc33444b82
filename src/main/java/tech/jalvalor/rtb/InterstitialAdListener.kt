/*
 * Relays an interstitial ad's full-screen callbacks from the SDK to the core adListener. Display,
 * dismiss and click events go straight through, and impressions fire impressionCallback instead of
 * adListener. A display failure is forwarded and also reported to CrackleAdManager.
 */
package tech.jalvalor.rtb

import tech.jalvalor.s10.ZZS10
import app.functions.ImpressionCallback
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialAdListener

internal class InterstitialAdListener(
    private val adListener: CrackleAdListener,
    private val adapter: ZZS10,
    private val impressionCallback: ImpressionCallback
) : CrackleRtbInterstitialAdListener {
    override fun onAdLoadSucceeded(adData: AdDataFullScreen) {
    }

    override fun onAdLoadFailed(error: AdError) {
    }

    override fun onAdImpression() {
        impressionCallback.invoke()
    }

    override fun onAdDisplayed() {
        adListener.onAdDisplayed()
    }

    /**
     * The caller is told of the failure through adapter.internalErrorMsg. The SDK's own errMsg is
     * reported under the onAdFailedToDisplayInterstitial tag, so these reports stay distinct from
     * those of the other listeners.
     */
    override fun onAdFailedToDisplay(errMsg: String) {
        adListener.onAdFailedToShow(adapter.internalErrorMsg)
        CrackleAdManager.reportSspException(
            "onAdFailedToDisplayInterstitial=$errMsg", "ssp=s${adapter.name}&core=1.2.4&sv=${adapter.sdkVersion}&av=1.2.4.0"
        )
    }

    override fun onAdDismissed() {
        adListener.onAdDismissed()
    }

    override fun onAdClicked() {
        adListener.onAdClicked()
    }
}
