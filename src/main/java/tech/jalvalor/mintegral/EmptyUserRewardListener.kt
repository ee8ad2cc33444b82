/*
 * A reward listener whose only callback has an empty body, so rewards passed to it are dropped.
 */
package tech.jalvalor.mintegral

import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

class EmptyUserRewardListener : CrackleUserRewardListener {
    override fun onUserRewarded(crackleReward: CrackleReward) {}
}
