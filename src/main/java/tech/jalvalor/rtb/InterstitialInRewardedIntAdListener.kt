/*
 * Wraps interstitial full-screen callbacks for a rewarded-interstitial placement. Display, dismiss
 * and click events go to adListener, and impressions go to impressionCallback. It behaves like
 * InterstitialInRewardedAdListener and differs only in the tag used when a display failure is
 * reported.
 */
package tech.jalvalor.rtb

import tech.jalvalor.s10.ZZS10
import app.functions.ImpressionCallback
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialAdListener

internal class InterstitialInRewardedIntAdListener(
    private val adListener: CrackleAdListener,
    private val rewardListener: CrackleUserRewardListener,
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
     * The failure tag ends in InterstitialInRewardedInt, which keeps reports from this placement
     * distinct. No reward follows a failed display.
     */
    override fun onAdFailedToDisplay(errMsg: String) {
        adListener.onAdFailedToShow(adapter.internalErrorMsg)
        CrackleAdManager.reportSspException(
            "onAdFailedToDisplayInterstitialInRewardedInt=$errMsg", "ssp=s${adapter.name}&core=1.2.4&sv=${adapter.sdkVersion}&av=1.2.4.0"
        )
    }

    /**
     * A reward is given on every dismissal, after adListener.onAdDismissed has been called. It
     * uses a default core CrackleReward, because the interstitial listener has no reward callback
     * to pass through.
     */
    override fun onAdDismissed() {
        adListener.onAdDismissed()
        rewardListener.onUserRewarded(CrackleReward())
    }

    override fun onAdClicked() {
        adListener.onAdClicked()
    }
}
