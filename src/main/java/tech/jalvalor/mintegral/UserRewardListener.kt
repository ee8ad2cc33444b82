/*
 * Accepts user-reward callbacks and ignores them, since onUserRewarded does nothing.
 */
package tech.jalvalor.mintegral

import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

internal class UserRewardListener : CrackleUserRewardListener {
    override fun onUserRewarded(crackleReward: CrackleReward) {}
}
