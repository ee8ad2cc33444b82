/*
 * Reloads a rewarded interstitial by reading its context, spec, listeners and price from the ad
 * when invoked rather than when built, so later changes to the ad are used.
 */
package ad.loader

import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd

internal class RewardedInterstitialReloadTask(
    private val receiver: CrackleRewardedInterstitialAd
) : () -> Unit {

    override fun invoke() {
        // A new timestamp string is produced on every call.
        RewardedInterstitialLoader.loadRewardedAd(
            receiver.context,
            receiver.adSpec,
            System.currentTimeMillis().toString(),
            receiver.adListener,
            receiver.rewardListener,
            receiver.bidPrice
        )
    }
}
