/*
 * Forwards Google full-screen callbacks to a CrackleAdListener. Unlike the rewarded bridges that
 * hold no reward listener, it pairs each dismissal with a reward sent to a
 * CrackleUserRewardListener. Failures to show are forwarded and then reported through
 * VersionReporter with a prefix used by no other class here.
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

class RewardedInterstitialAdCallback(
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
        // Dismissal reaches adListener before the reward, so code reacting to dismissal runs
        // before onUserRewarded. The reward is a default CrackleReward and is sent on every
        // dismissal, whatever happened while the ad was showing.
        adListener.onAdDismissed()
        rewardListener.onUserRewarded(CrackleReward())
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        // A failed show never reaches the reward listener.
        adListener.onAdFailedToShow(AdsError(adError.code, adError.message))
        val source = SourceNameBuilder.source(adManagerAdapter, StringBuilder("ssp=s"), "&core=1.2.4&sv=")
        val msg = "onAdFailedToShowFullScreenContentInterstitialInRewardedInterstitial=" + adError.message
        val source2 = "&av=1.2.4.0"
        VersionReporter.reportVersion(source, source2, CrackleAdManager, msg)
    }

    override fun onAdImpression() {
        impressionCallback.invoke()
    }

    override fun onAdShowedFullScreenContent() {
        adListener.onAdDisplayed()
    }
}
