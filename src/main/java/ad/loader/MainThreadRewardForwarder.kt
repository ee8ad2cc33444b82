/*
 * Lets a reward raised on any thread reach the app's reward listener through
 * TaskExecutor.runOnMainThread, passing the same reward object on.
 */
package ad.loader

import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

/**
 * Forwards [onUserRewarded] to [listener] on the main thread.
 */
internal class MainThreadRewardForwarder(
    private val listener: CrackleUserRewardListener?
) : CrackleUserRewardListener {

    override fun onUserRewarded(crackleReward: CrackleReward) {
        TaskExecutor.runOnMainThread {
            deliverReward(listener, crackleReward)
        }
    }

    private companion object {
        fun deliverReward(listener: CrackleUserRewardListener?, reward: CrackleReward) {
            // A null listener drops the reward without error.
            listener?.onUserRewarded(reward)
        }
    }
}
