/*
 * Passes an app-open ad's full-screen callbacks from the SDK on to the core adListener and
 * impressionCallback. Display, dismiss and click events go straight through to adListener, and
 * impressions go to impressionCallback. A display failure is both forwarded to adListener and
 * reported to CrackleAdManager under a tag that names the app-open format.
 */
package tech.jalvalor.rtb

import tech.jalvalor.s10.ZZS10
import app.functions.ImpressionCallback
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialAdListener

internal class AppOpenAdListener(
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
     * The caller receives adapter.internalErrorMsg, while the SDK's errMsg appears only in the
     * reported exception. The report's second string is built from adapter.name and
     * adapter.sdkVersion.
     */
    override fun onAdFailedToDisplay(errMsg: String) {
        adListener.onAdFailedToShow(adapter.internalErrorMsg)
        CrackleAdManager.reportSspException(
            "onAdFailedToDisplayAppOpen=$errMsg", "ssp=s${adapter.name}&core=1.2.4&sv=${adapter.sdkVersion}&av=1.2.4.0"
        )
    }

    override fun onAdDismissed() {
        adListener.onAdDismissed()
    }

    override fun onAdClicked() {
        adListener.onAdClicked()
    }
}
