/*
 * Lets an interstitial shown in a rewarded slot act as a rewarded ad. Its full-screen callbacks go
 * to adListener and impressionCallback, and dismissal also grants a reward through rewardListener.
 * The interstitial callback set has no reward event, so dismissal is the only point where this
 * listener rewards the user.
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

internal class InterstitialInRewardedAdListener(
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
     * A failed display grants no reward. The caller sees adapter.internalErrorMsg, and the SDK's
     * message is reported under this listener's own tag.
     */
    override fun onAdFailedToDisplay(errMsg: String) {
        adListener.onAdFailedToShow(adapter.internalErrorMsg)
        CrackleAdManager.reportSspException(
            "onAdFailedToDisplayInterstitialInRewarded=$errMsg", "ssp=s${adapter.name}&core=1.2.4&sv=${adapter.sdkVersion}&av=1.2.4.0"
        )
    }

    /**
     * Dismissal is reported before the reward. The reward is a CrackleReward built with no
     * arguments, so its amount and label come from that constructor's defaults.
     */
    override fun onAdDismissed() {
        adListener.onAdDismissed()
        rewardListener.onUserRewarded(CrackleReward())
    }

    override fun onAdClicked() {
        adListener.onAdClicked()
    }
}
