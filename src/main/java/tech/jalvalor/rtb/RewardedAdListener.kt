/*
 * Connects the SDK's rewarded-ad listener to the core adListener, impressionCallback and
 * rewardListener. Display, dismiss and click events pass straight through, and display failures
 * are forwarded and reported. The reward comes from the SDK's own onUserRewarded event rather than
 * from dismissal, so closing the ad grants nothing by itself.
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

internal class RewardedAdListener(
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

    /**
     * The caller receives adapter.internalErrorMsg, while errMsg goes only into the report tagged
     * onAdFailedToDisplayRewarded.
     */
    override fun onAdFailedToDisplay(errMsg: String) {
        adListener.onAdFailedToShow(adapter.internalErrorMsg)
        CrackleAdManager.reportSspException(
            "onAdFailedToDisplayRewarded=$errMsg", "ssp=s${adapter.name}&core=1.2.4&sv=${adapter.sdkVersion}&av=1.2.4.0"
        )
    }

    override fun onAdDismissed() {
        adListener.onAdDismissed()
    }

    override fun onAdClicked() {
        adListener.onAdClicked()
    }

    /**
     * Converts the SDK's reward type into the core package's CrackleReward by copying its amount
     * and label. For example, an SDK reward of 10 labelled coins reaches rewardListener as a core
     * reward of 10 coins.
     */
    override fun onUserRewarded(rwd: CrackleReward) {
        rewardListener.onUserRewarded(tech.jalvalor.core_sdk.CrackleReward(rwd.amount, rwd.label))
    }
}
