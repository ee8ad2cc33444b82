/*
 * The full-screen view's events are passed to the ad's listener and its bid trackers. Three flags
 * on the ad gate the once-only work through getAndSet(true), which returns false only while a flag
 * is still unset: isLoading for the impression, isDestroyed for the click and isShown for the
 * reward. Dismissal and error both clear ready and drop the activity reference.
 */
package loader

import bidding.BidService
import fullscreen.StaticAdListener
import session.AdSessionStore
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbRewardedAd
import tech.jalvalor.cracklertbsdk.data.CrackleReward

/**
 * Relays the events of a rewarded HTML ad shown full screen: closing it after its countdown earns
 * the reward. The first impression and click are counted and sent to the bid's trackers.
 */
internal class FullScreenLauncherListener(private val ad: CrackleRtbRewardedAd) : StaticAdListener {
    override fun onAdDisplayed() {
        // Listener events are relayed on every call; only the counting and tracker pings are
        // gated.
        ad.listener?.onAdDisplayed()
        ad.listener?.onAdImpression()
        if (!ad.isLoading.getAndSet(true)) {
            AdSessionStore.impressionCount.incrementAndGet()
            BidService.pingUrl(ad.bidResponse?.impressionTracker)
        }
    }

    override fun onAdClicked() {
        ad.listener?.onAdClicked()
        if (!ad.isDestroyed.getAndSet(true)) {
            AdSessionStore.clickCount.incrementAndGet()
            BidService.pingUrl(ad.bidResponse?.clickTracker)
        }
    }

    override fun onAdDismissed() {
        if (!ad.isShown.getAndSet(true)) {
            // The reward is sent before the dismissal is relayed, and only on the first dismissal.
            ad.listener?.onUserRewarded(CrackleReward(1, "crackle-reward"))
            BidService.pingUrl(ad.bidResponse?.rewardedUrl)
        }
        ad.listener?.onAdDismissed()
        ad.ready.set(false)
        ad.activityRef = null
    }

    override fun onAdViewabilityGenerated() = BidService.pingUrl(ad.bidResponse?.viewabilityUrl)

    /**
     * An error sends no tracker ping; it is only relayed and logged with the ad markup.
     */
    override fun onError(errorCode: Int, errMsg: String) {
        ad.listener?.onAdFailedToDisplay(errMsg)
        ad.ready.set(false)
        ad.activityRef = null
        BidService.logError(ad.logTag, "Sdk Ver: 2.2.18 ErrMsg: is $errMsg  and err Code is $errorCode\nAdm is \n ${ad.adMarkup}", ad.logKey)
    }
}
