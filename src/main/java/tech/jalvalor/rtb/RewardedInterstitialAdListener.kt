/*
 * Serves a rewarded-interstitial placement through the SDK's rewarded listener, so rewards arrive
 * from the SDK's onUserRewarded event rather than being granted on dismissal. Impressions go to
 * impressionCallback, and display, dismiss and click events go to adListener. A display failure is
 * forwarded with adapter.internalErrorMsg and reported with the SDK's errMsg.
 */
package tech.jalvalor.rtb

import tech.jalvalor.s10.ZZS10
import app.functions.ImpressionCallback
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.data.CrackleReward
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbRewardedAdListener

internal class RewardedInterstitialAdListener(
    private val adListener: CrackleAdListener,
    private val adapter: ZZS10,
    private val impressionCallback: ImpressionCallback,
    private val rewardListener: CrackleUserRewardListener
) : CrackleRtbRewardedAdListener {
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

    override fun onAdFailedToDisplay(errMsg: String) {
        adListener.onAdFailedToShow(adapter.internalErrorMsg)
        CrackleAdManager.reportSspException(
            "onAdFailedToDisplayRewardedInterstitial=$errMsg", "ssp=s${adapter.name}&core=1.2.4&sv=${adapter.sdkVersion}&av=1.2.4.0"
        )
    }

    /**
     * Dismissal carries no reward here. If the SDK never calls onUserRewarded, rewardListener is
     * never called.
     */
    override fun onAdDismissed() {
        adListener.onAdDismissed()
    }

    override fun onAdClicked() {
        adListener.onAdClicked()
    }

    /**
     * Rebuilds the reward as the core type with the same amount and label, because the SDK and
     * core packages each define their own CrackleReward.
     */
    override fun onUserRewarded(rwd: CrackleReward) {
        rewardListener.onUserRewarded(tech.jalvalor.core_sdk.CrackleReward(rwd.amount, rwd.label))
    }
}
