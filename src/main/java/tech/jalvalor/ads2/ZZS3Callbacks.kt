/*
 * Bridges Google Mobile Ads full-screen callbacks to the Crackle listener interfaces for five show
 * paths. Each class forwards clicks, dismissals and displays to a CrackleAdListener, and sends
 * impressions to a separate ImpressionCallback rather than to the listener. On a failure to show,
 * it first hands the listener an AdsError copied from the ad error's code and message, then
 * reports the failure with a tagged message through SdkVersionReporter. Two classes that show an
 * interstitial in place of a rewarded format also grant a default CrackleReward on dismissal. None
 * of the classes keeps mutable state.
 */
package tech.jalvalor.ads2

import tech.jalvalor.core_sdk.ssp.SSP

import app.functions.ImpressionCallback
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import app.ads.tasks.NameAppender
import app.ads.tasks.SdkVersionReporter
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

/**
 * Callback for a rewarded ad shown directly; it only reads its three constructor arguments.
 */
class RewardedAdCallback(
    private val listener: CrackleAdListener,
    private val adapterSlug: SSP,
    private val impressionCallback: ImpressionCallback
) : FullScreenContentCallback() {
    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdDismissedFullScreenContent() {
        listener.onAdDismissed()
    }

    /**
     * The listener is told first, so it still learns of the failure even if building or sending
     * the report throws.
     */
    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        listener.onAdFailedToShow(
            AdsError(
                adError.code,
                adError.message
            )
        )
        // The prefix names the show path, so reports from different callback classes carry
        // different tags.
        val error = "onAdFailedToShowFullScreenContentRewarded=${adError.message}"
        // Builds the report from the adapter slug appended after the fixed "ssp=s" start and the
        // core version text, plus the adapter version text, the CrackleAdManager object and the
        // tagged error.
        SdkVersionReporter.report(
            NameAppender.append(adapterSlug, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
            "&av=1.2.4.0",
            CrackleAdManager,
            error
        )
    }

    /**
     * Impressions go only to impressionCallback; the CrackleAdListener never sees them.
     */
    override fun onAdImpression() {
        impressionCallback.invoke()
    }

    override fun onAdShowedFullScreenContent() {
        listener.onAdDisplayed()
    }
}

/**
 * Behaves like RewardedAdCallback; only the tag in the failure report differs.
 */
class RewardedInterstitialAdCallback(
    private val listener: CrackleAdListener,
    private val adapterSlug: SSP,
    private val impressionCallback: ImpressionCallback
)  : FullScreenContentCallback() {
    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdDismissedFullScreenContent() {
        listener.onAdDismissed()
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        listener.onAdFailedToShow(
            AdsError(
                adError.code,
                adError.message
            )
        )
        // This tag text is the same as the one RewardedInterstitialShowCallback uses, so the tag
        // alone does not show which of those two classes sent a report.
        val error = "onAdFailedToShowFullScreenContentRewardedInterstitial=${adError.message}"
        SdkVersionReporter.report(
            NameAppender.append(adapterSlug, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
            "&av=1.2.4.0",
            CrackleAdManager,
            error
        )
    }

    override fun onAdImpression() {
        impressionCallback.invoke()
    }

    override fun onAdShowedFullScreenContent() {
        listener.onAdDisplayed()
    }
}

/**
 * Used when an interstitial is shown in place of a rewarded ad, so the reward a rewarded ad would
 * give is granted here instead.
 */
class InterstitialAsRewardedShowCallback(
    private val listener: CrackleAdListener,
    private val userRewardedListener: CrackleUserRewardListener,
    private val adapterSlug: SSP,
    private val impressionCallback: ImpressionCallback
)  : FullScreenContentCallback() {
    override fun onAdClicked() {
        listener.onAdClicked()
    }

    /**
     * Dismissal is forwarded before the reward, so the listener sees the ad close first.
     */
    override fun onAdDismissedFullScreenContent() {
        listener.onAdDismissed()
        // The reward is granted on every dismissal, with a default CrackleReward and no check of
        // how long the ad was shown.
        userRewardedListener.onUserRewarded(CrackleReward())
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        listener.onAdFailedToShow(
            AdsError(
                adError.code,
                adError.message
            )
        )
        // The tag marks an interstitial shown in a rewarded slot.
        val error = "onAdFailedToShowFullScreenContentInterstitialInRewarded=${adError.message}"
        SdkVersionReporter.report(
            NameAppender.append(adapterSlug, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
            "&av=1.2.4.0",
            CrackleAdManager,
            error
        )
    }

    override fun onAdImpression() {
        impressionCallback.invoke()
    }

    override fun onAdShowedFullScreenContent() {
        listener.onAdDisplayed()
    }
}

/**
 * Same as InterstitialAsRewardedShowCallback, but for a rewarded interstitial slot and with its
 * own failure tag.
 */
class InterstitialAsRewardedInterstitialShowCallback(
    private val listener: CrackleAdListener,
    private val userRewardedListener: CrackleUserRewardListener,
    private val adapterSlug: SSP,
    private val impressionCallback: ImpressionCallback
)  : FullScreenContentCallback() {
    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdDismissedFullScreenContent() {
        // The reward follows the dismissal, in the same order as in
        // InterstitialAsRewardedShowCallback.
        listener.onAdDismissed()
        userRewardedListener.onUserRewarded(CrackleReward())
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        listener.onAdFailedToShow(
            AdsError(
                adError.code,
                adError.message
            )
        )
        val error = "onAdFailedToShowFullScreenContentInterstitialInRewardedInterstitial=${adError.message}"
        SdkVersionReporter.report(
            NameAppender.append(adapterSlug, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
            "&av=1.2.4.0",
            CrackleAdManager,
            error
        )
    }

    override fun onAdImpression() {
        impressionCallback.invoke()
    }

    override fun onAdShowedFullScreenContent() {
        listener.onAdDisplayed()
    }
}

/**
 * Has the same body and failure tag as RewardedInterstitialAdCallback.
 */
class RewardedInterstitialShowCallback(
    private val listener: CrackleAdListener,
    private val adapterSlug: SSP,
    private val impressionCallback: ImpressionCallback
) : FullScreenContentCallback() {
    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdDismissedFullScreenContent() {
        listener.onAdDismissed()
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        listener.onAdFailedToShow(
            AdsError(
                adError.code,
                adError.message
            )
        )
        val error = "onAdFailedToShowFullScreenContentRewardedInterstitial=${adError.message}"
        SdkVersionReporter.report(
            NameAppender.append(adapterSlug, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
            "&av=1.2.4.0",
            CrackleAdManager,
            error
        )
    }

    override fun onAdImpression() {
        impressionCallback.invoke()
    }

    override fun onAdShowedFullScreenContent() {
        listener.onAdDisplayed()
    }
}
