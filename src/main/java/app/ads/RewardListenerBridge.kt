package app.ads

import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

/** Joins a Mintegral reward video to the SDK's listeners. */
internal object RewardListenerBridge {
    /**
     * Sets on [handler] a listener that reports the video's load and show events of [ad] to
     * [listener], and a completed view's reward to [rewardListener] before the dismissal.
     */
    fun attachRewardListener(
        handler: MBRewardVideoHandler,
        listener: CrackleAdListener,
        rewardListener: CrackleUserRewardListener,
        ad: MBRewardVideoHandler,
    ) {
        handler.setRewardVideoListener(object : RewardVideoListener {
            override fun onLoadSuccess(ids: MBridgeIds?) {}

            // The price is the adapter's own; the load listener ignores this value.
            override fun onVideoLoadSuccess(ids: MBridgeIds?) = listener.onAdLoaded(0.0)

            override fun onVideoLoadFail(ids: MBridgeIds?, message: String?) =
                listener.onAdFailedToLoad(AdsError(0, message.orEmpty()))

            override fun onAdShow(ids: MBridgeIds?) = listener.onAdDisplayed()

            override fun onShowFail(ids: MBridgeIds?, message: String?) =
                listener.onAdFailedToShow(AdsError(0, "${message.orEmpty()} ad=$ad"))

            override fun onVideoAdClicked(ids: MBridgeIds?) = listener.onAdClicked()

            override fun onVideoComplete(ids: MBridgeIds?) {}

            override fun onEndcardShow(ids: MBridgeIds?) {}

            override fun onAdClose(ids: MBridgeIds?, rewardInfo: RewardInfo?) {
                if (rewardInfo?.isCompleteView == true) {
                    rewardListener.onUserRewarded(CrackleReward(rewardInfo.rewardAmount?.toIntOrNull() ?: 1))
                }
                listener.onAdDismissed()
            }
        })
    }
}
