/*
 * Adapts Google full-screen ad events for a CrackleAdListener and grants a default CrackleReward
 * on dismissal through a CrackleUserRewardListener. Its code matches
 * RewardedInterstitialAdCallback except for the failure message prefix.
 */
package tech.jalvalor.ads

import ads.loader.SourceNameBuilder
import ads.loader.VersionReporter
import app.functions.ImpressionCallback
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.s14.ZZS18
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

class RewardedInterstitialCallback(
    private val adListener: CrackleAdListener,
    private val rewardListener: CrackleUserRewardListener,
    private val adManagerAdapter: ZZS18,
    private val impressionCallback: ImpressionCallback,
) :
    FullScreenContentCallback() {
    override fun onAdClicked() {
        adListener.onAdClicked()
    }

    override fun onAdDismissedFullScreenContent() {
        // onAdDismissed runs first, then onUserRewarded; if onAdDismissed throws, no reward is
        // sent.
        adListener.onAdDismissed()
        rewardListener.onUserRewarded(CrackleReward())
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        adListener.onAdFailedToShow(AdsError(adError.code, adError.message))
        val source = SourceNameBuilder.source(adManagerAdapter, StringBuilder("ssp=s"), "&core=1.2.4&sv=")
        // This prefix ends in Rewarded where RewardedInterstitialAdCallback's ends in
        // RewardedInterstitial, which is how reports from the two are told apart.
        val msg = "onAdFailedToShowFullScreenContentInterstitialInRewarded=" + adError.message
        val source2 = "&av=1.2.4.0"
        VersionReporter.reportVersion(source, source2, CrackleAdManager, msg)
    }

    override fun onAdImpression() {
        impressionCallback.invoke()
    }

    override fun onAdShowedFullScreenContent() {
        // Display is reported only through adListener; impressions arrive separately through
        // onAdImpression.
        adListener.onAdDisplayed()
    }
}
