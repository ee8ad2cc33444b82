/*
 * Acts as the player's AdListener for one rewarded ad. Each callback passes the event on to the
 * ad's own listener, pings the matching bid-response tracker through BidService, and fires the
 * VAST tracking URLs held on the parsed ad or its first end card. Every callback catches and drops
 * all Throwables, so no exception leaves a callback. Three atomic flags on the ad gate the session
 * click count, the session impression count and the reward, so a repeated event does not count
 * again. Dismissal and error share a teardown: delete the cached video, end card and icon, clear
 * ready, drop the activity and reset the shared ShowFullScreenVideo listener.
 */
package app.rtb.loader

import bidding.BidService
import session.AdSessionStore
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbRewardedAd
import tech.jalvalor.cracklertbsdk.data.CrackleReward
import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo
import player.AdListener
import app.video.omid.TrackingUrlFirer

/**
 * Forwards the video events of a rewarded ad to its listener and fires the matching trackers.
 */
class RewardedVideoListener(val rewardedAd: CrackleRtbRewardedAd) : AdListener {
    
    override fun onClick(isVideoClick: Boolean) {
        try {
            rewardedAd.listener?.onAdClicked()
            // With a video click only the VAST click URLs fire; otherwise only the first end card's
            // click trackers, never both sets.
            if (isVideoClick) {
                rewardedAd.vastAd?.let { TrackingUrlFirer.fireTrackers(it.clickUrls) }
            } else {
                rewardedAd.endCards?.getOrNull(0)
                    ?.let { TrackingUrlFirer.fireTrackers(it.clickTrackers) }
            }
            // isDestroyed works here as a first-click marker. For example, with clickCount at 0,
            // the first click sets the flag and raises the count to 1. A second click still
            // notifies the listener and fires the click URLs, but leaves the count at 1.
            if (!rewardedAd.isDestroyed.get()) {
                rewardedAd.isDestroyed.set(true)
                AdSessionStore.clickCount.set(AdSessionStore.clickCount.get() + 1)
                BidService.pingUrl(rewardedAd.bidResponse?.clickTracker)
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Treats this callback as the dismissal: it notifies onAdDismissed and fires only the
     * closeLinear trackers before tearing down.
     */
    override fun onTrackingEvents(events: List<Pair<Long, String>>) {
        try {
            rewardedAd.listener?.onAdDismissed()
            // filterKeys keeps only the closeLinear entry of the event-name map, and flatten
            // merges its URL lists. If the key is missing, an empty list is passed.
            rewardedAd.vastAd?.creative?.trackingEvents?.let { events ->
                TrackingUrlFirer.fireTrackers(events.filterKeys { it == "closeLinear" }.values.flatten())
            }
            rewardedAd.deleteCachedAsset("video")
            rewardedAd.deleteCachedAsset("endCard")
            rewardedAd.deleteCachedAsset("icon")
            rewardedAd.ready.set(false)
            // The reference is both cleared and nulled. The ShowFullScreenVideo.adListener slot is
            // shared across shows, so resetting it detaches this listener.
            rewardedAd.activityRef?.clear()
            rewardedAd.activityRef = null
            ShowFullScreenVideo.adListener = null
        } catch (e: Throwable) {
        }
    }

    /**
     * Reports a display failure and fires the VAST error URLs. It then logs the device info, time,
     * message, code and full ad markup, and runs the same teardown as dismissal.
     */
    override fun onError(errorCode: Int, errMsg: String) {
        try {
            rewardedAd.listener?.onAdFailedToDisplay(errMsg)
            rewardedAd.vastAd?.errorUrls?.let { TrackingUrlFirer.fireErrorTrackers(it, 900) }
            rewardedAd.deleteCachedAsset("video")
            rewardedAd.deleteCachedAsset("endCard")
            rewardedAd.deleteCachedAsset("icon")
            BidService.logError(
                rewardedAd.logTag,
                "Sdk Ver: 2.2.18 Device Info: ${rewardedAd.deviceInfo} Time is : ${System.currentTimeMillis()}" +
                    "ErrMsg: is $errMsg  and err Code is $errorCode\nAdm is \n ${rewardedAd.adMarkup}",
                rewardedAd.logKey
            )
            rewardedAd.ready.set(false)
            rewardedAd.activityRef?.clear()
            rewardedAd.activityRef = null
            ShowFullScreenVideo.adListener = null
        } catch (e: Throwable) {
        }
    }

    override fun onPrivacyIconClick() {
        try {
            // A click on the privacy icon fires the first icon's click trackers.
            rewardedAd.icons?.getOrNull(0)?.let { TrackingUrlFirer.fireTrackers(it.trackers) }
        } catch (e: Throwable) {
        }
    }

    /**
     * isShown works here as a reward-given marker, so only the first call grants the reward of
     * amount 1 and pings rewardedUrl. The flag is set last, so if the listener or the ping throws,
     * the flag stays clear and a later call tries again.
     */
    fun onReward() {
        try {
            if (!rewardedAd.isShown.get()) {
                rewardedAd.listener?.onUserRewarded(CrackleReward(1, "crackle-reward"))
                BidService.pingUrl(rewardedAd.bidResponse?.rewardedUrl)
                rewardedAd.isShown.set(true)
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * The bid-response trackers follow playback progress: first quartile uses firstQuarterTracker,
     * midpoint secondQuarterTracker, third quartile thirdQuarterTracker and completion
     * fourthQuarterTracker.
     */
    override fun onMidpoint() {
        try {
            BidService.pingUrl(rewardedAd.bidResponse?.secondQuarterTracker)
            rewardedAd.vastAd?.creative?.trackingEvents?.let { events ->
                TrackingUrlFirer.fireTrackers(events.filterKeys { it == "midpoint" }.values.flatten())
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Fires creativeView for both the video creative and the first end card, if there is one.
     */
    override fun onCreativeView() {
        try {
            rewardedAd.vastAd?.creative?.trackingEvents?.let { events ->
                TrackingUrlFirer.fireTrackers(events.filterKeys { it == "creativeView" }.values.flatten())
            }
            rewardedAd.endCards?.getOrNull(0)?.trackingEvents?.let { events ->
                TrackingUrlFirer.fireTrackers(events.filterKeys { it == "creativeView" }.values.flatten())
            }
        } catch (e: Throwable) {
        }
    }

    override fun onComplete() {
        // Watching the video to its end earns the reward.
        onReward()
        // onReward has its own try and runs before these pings, so a failure in the completion
        // trackers cannot block the reward.
        try {
            BidService.pingUrl(rewardedAd.bidResponse?.fourthQuarterTracker)
            rewardedAd.vastAd?.creative?.trackingEvents?.let { events ->
                TrackingUrlFirer.fireTrackers(events.filterKeys { it == "complete" }.values.flatten())
            }
        } catch (e: Throwable) {
        }
    }

    override fun onMute() {
        try {
            rewardedAd.vastAd?.creative?.trackingEvents?.let { events ->
                TrackingUrlFirer.fireTrackers(events.filterKeys { it == "mute" }.values.flatten())
            }
        } catch (e: Throwable) {
        }
    }

    override fun onFirstQuartile() {
        try {
            BidService.pingUrl(rewardedAd.bidResponse?.firstQuarterTracker)
            rewardedAd.vastAd?.creative?.trackingEvents?.let { events ->
                TrackingUrlFirer.fireTrackers(events.filterKeys { it == "firstQuartile" }.values.flatten())
            }
        } catch (e: Throwable) {
        }
    }

    override fun onThirdQuartile() {
        try {
            BidService.pingUrl(rewardedAd.bidResponse?.thirdQuarterTracker)
            rewardedAd.vastAd?.creative?.trackingEvents?.let { events ->
                TrackingUrlFirer.fireTrackers(events.filterKeys { it == "thirdQuartile" }.values.flatten())
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Skip, mute and unmute fire only VAST trackers and ping no bid-response URL.
     */
    override fun onSkip() {
        try {
            rewardedAd.vastAd?.creative?.trackingEvents?.let { events ->
                TrackingUrlFirer.fireTrackers(events.filterKeys { it == "skip" }.values.flatten())
            }
        } catch (e: Throwable) {
        }
    }

    override fun onUnmute() {
        try {
            rewardedAd.vastAd?.creative?.trackingEvents?.let { events ->
                TrackingUrlFirer.fireTrackers(events.filterKeys { it == "unmute" }.values.flatten())
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * The VAST start event is fired on display, together with the listener's onAdDisplayed.
     */
    override fun onAdDisplayed() {
        try {
            rewardedAd.listener?.onAdDisplayed()
            rewardedAd.vastAd?.creative?.trackingEvents?.let { events ->
                TrackingUrlFirer.fireTrackers(events.filterKeys { it == "start" }.values.flatten())
            }
        } catch (e: Throwable) {
        }
    }

    override fun onAdImpression() {
        try {
            rewardedAd.listener?.onAdImpression()
            rewardedAd.vastAd?.let { TrackingUrlFirer.fireImpressionTrackers(it.impressionUrls) }
            // isLoading works here as a first-impression marker. VAST impression URLs fire on
            // every call, but the session impression count and the bid impressionTracker are
            // counted once.
            if (!rewardedAd.isLoading.get()) {
                rewardedAd.isLoading.set(true)
                AdSessionStore.impressionCount.set(AdSessionStore.impressionCount.get() + 1)
                BidService.pingUrl(rewardedAd.bidResponse?.impressionTracker)
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Viewability pings only the bid response's viewabilityUrl and fires no VAST tracker.
     */
    override fun onAdViewabilityGenerated() {
        try {
            BidService.pingUrl(rewardedAd.bidResponse?.viewabilityUrl)
        } catch (e: Throwable) {
        }
    }
    
}
