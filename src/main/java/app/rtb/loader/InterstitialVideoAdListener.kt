/*
 * Turns player callbacks for a full-screen VAST interstitial into reporting. Most handlers forward
 * to ad.adListener, fire the VAST tracking URLs for the matching event key through
 * TrackingUrlFirer, and ping a bid-response tracker through BidService. Each handler runs its body
 * in runCatching, so no exception reaches the player. A throwing step does skip the rest of that
 * handler. The impression and click session counters and their bid pings are guarded by the ad's
 * isPending and isRendering flags. The dismissal handler and onError both delete the cached files,
 * clear isLoaded and the activity reference, and detach ShowFullScreenVideo.adListener.
 */
package app.rtb.loader

import app.video.omid.TrackingUrlFirer
import player.AdListener
import bidding.BidService
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd
import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo
import session.AdSessionStore

class InterstitialVideoAdListener(private val ad: CrackleRtbInterstitialAd) : AdListener {
    override fun onAdDisplayed() {
        // If adListener throws, the start trackers below are skipped because they share this
        // runCatching.
        runCatching {
            ad.adListener?.onAdDisplayed()
            ad.vastData?.creative?.trackingEvents?.let { events ->
                val urls = mutableListOf<String>()
                // Gathers the link lists stored under the "start" key. From
                // {"start":[a,b],"mute":[c]} the fired list is [a,b]. With no "start" key the list
                // is empty.
                events.filterKeys { it == "start" }.forEach { (_, links) ->
                    urls.addAll(links)
                }
                TrackingUrlFirer.fire(urls)
            }
        }
    }

    /**
     * events is not read here.
     */
    override fun onTrackingEvents(events: List<Pair<Long, String>>) {
        // Serves as the dismissal handler. It notifies onAdDismissed, fires the VAST "closeLinear"
        // trackers, then releases this ad's cached files and state.
        runCatching {
            ad.adListener?.onAdDismissed()
            ad.vastData?.creative?.trackingEvents?.let { events ->
                val urls = mutableListOf<String>()
                events.filterKeys { it == "closeLinear" }.forEach { (_, links) ->
                    urls.addAll(links)
                }
                TrackingUrlFirer.fire(urls)
            }
            // The cleanup is the same as in onError. After it, isLoaded is false and no activity
            // or full-screen listener stays attached.
            ad.run {
                deleteCachedFile("video")
                deleteCachedFile("endCard")
                deleteCachedFile("icon")
                isLoaded.set(false)
                activityRef?.clear()
                activityRef = null
                ShowFullScreenVideo.adListener = null
            }
        }
    }

    override fun onPrivacyIconClick() {
        runCatching {
            // A click on the privacy icon fires the first icon's click trackers. A null or empty icon list fires nothing.
            ad.iconList?.getOrNull(0)?.let {
                TrackingUrlFirer.fire(it.clickTrackers)
            }
        }
    }

    override fun onAdImpression() {
        runCatching {
            ad.adListener?.onAdImpression()
            ad.vastData?.let {
                TrackingUrlFirer.fireImpressions(it.impressions)
            }
            // Only the first impression while isPending is false is counted and pings the
            // impression tracker. Later calls still forward to the listener and fire the VAST
            // impressions. The check and set are separate steps.
            if (!ad.isPending.get()) {
                ad.isPending.set(true)
                val impressionCount = AdSessionStore.impressionCount
                impressionCount.set(impressionCount.get() + 1)
                // --- Fire impression URL ---
                BidService.pingUrl(ad.bidResponse?.impressionTracker)
            }
        }
    }

    override fun onAdViewabilityGenerated() {
        runCatching {
            // --- Fire viewability URL ---
            BidService.pingUrl(ad.bidResponse?.viewabilityUrl)
        }
    }

    override fun onClick(isVideoClick: Boolean) {
        runCatching {
            ad.adListener?.onAdClicked()
            // A video click fires the VAST click trackers. Any other click fires the first end
            // card's click trackers, and a null or empty end-card list fires nothing.
            if (isVideoClick){
                ad.vastData?.let { TrackingUrlFirer.fire(it.clickTrackers) }
            } else {
                ad.endCardList?.getOrNull(0)?.let { TrackingUrlFirer.fire(it.clickTrackers) }
            }
            // isRendering limits the click counter and bid click ping to the first click. Later
            // clicks still notify and fire VAST trackers.
            if (!ad.isRendering.get()) {
                ad.isRendering.set(true)
                val clickCount = AdSessionStore.clickCount
                clickCount.set(clickCount.get() + 1)
                // --- Fire click URL ---
                BidService.pingUrl(ad.bidResponse?.clickTracker)
            }
        }
    }

    override fun onCreativeView() {
        runCatching {
            ad.vastData?.creative?.trackingEvents?.let { events ->
                val urls = mutableListOf<String>()
                events.filterKeys { it == "creativeView" }.forEach { (_, links) ->
                    urls.addAll(links)
                }
                TrackingUrlFirer.fire(urls)
            }
            // The first end card's "creativeView" trackers also fire. If that card has null
            // trackingEvents, only this part is skipped.
            ad.endCardList?.getOrNull(0)?.let {
                it.trackingEvents?.let { trackingEvents ->
                    val urls = mutableListOf<String>()
                    trackingEvents.filterKeys { key -> key == "creativeView" }.forEach { (_, links) ->
                        urls.addAll(links)
                    }
                    TrackingUrlFirer.fire(urls)
                }
            }
        }
    }

    /**
     * Fires only the VAST "mute" trackers, with no bid-response ping.
     */
    override fun onMute() {
        runCatching {
            ad.vastData?.creative?.trackingEvents?.let { events ->
                val urls = mutableListOf<String>()
                events.filterKeys { it == "mute" }.forEach { (_, links) ->
                    urls.addAll(links)
                }
                TrackingUrlFirer.fire(urls)
            }
        }
    }

    /**
     * Fires only the VAST "unmute" trackers.
     */
    override fun onUnmute() {
        runCatching {
            ad.vastData?.creative?.trackingEvents?.let { events ->
                val urls = mutableListOf<String>()
                events.filterKeys { it == "unmute" }.forEach { (_, links) ->
                    urls.addAll(links)
                }
                TrackingUrlFirer.fire(urls)
            }
        }
    }

    /**
     * The bid-response quarter tracker is pinged before the VAST trackers. If the ping throws, the
     * VAST firing is skipped. The midpoint uses secondQuarterTracker.
     */
    override fun onMidpoint() {
        runCatching {
            // --- Fire midpoint URL ---
            BidService.pingUrl(ad.bidResponse?.secondQuarterTracker)
            ad.vastData?.creative?.trackingEvents?.let { events ->
                val urls = mutableListOf<String>()
                events.filterKeys { it == "midpoint" }.forEach { (_, links) ->
                    urls.addAll(links)
                }
                TrackingUrlFirer.fire(urls)
            }
        }
    }

    /**
     * Same order as the midpoint handler: firstQuarterTracker first, then the VAST "firstQuartile"
     * links.
     */
    override fun onFirstQuartile() {
        runCatching {
            // --- Fire first quarter URL ---
            BidService.pingUrl(ad.bidResponse?.firstQuarterTracker)
            ad.vastData?.creative?.trackingEvents?.let { events ->
                val urls = mutableListOf<String>()
                events.filterKeys { it == "firstQuartile" }.forEach { (_, links) ->
                    urls.addAll(links)
                }
                TrackingUrlFirer.fire(urls)
            }
        }
    }

    /**
     * Same order, using thirdQuarterTracker and the VAST "thirdQuartile" links.
     */
    override fun onThirdQuartile() {
        runCatching {
            // --- Fire third quarter URL ---
            BidService.pingUrl(ad.bidResponse?.thirdQuarterTracker)
            ad.vastData?.creative?.trackingEvents?.let { events ->
                val urls = mutableListOf<String>()
                events.filterKeys { it == "thirdQuartile" }.forEach { (_, links) ->
                    urls.addAll(links)
                }
                TrackingUrlFirer.fire(urls)
            }
        }
    }

    /**
     * Completion uses fourthQuarterTracker, then the VAST "complete" links.
     */
    override fun onComplete() {
        runCatching {
            // --- Fire completion URL ---
            BidService.pingUrl(ad.bidResponse?.fourthQuarterTracker)
            ad.vastData?.creative?.trackingEvents?.let { events ->
                val urls = mutableListOf<String>()
                events.filterKeys { it == "complete" }.forEach { (_, links) ->
                    urls.addAll(links)
                }
                TrackingUrlFirer.fire(urls)
            }
        }
    }

    override fun onError(errorCode: Int, errMsg: String) {
        runCatching {
            ad.adListener?.onAdFailedToDisplay(errMsg)
            run {
                ad.vastData?.errorTrackers?.let {
                    // The error trackers are passed along with the value 900.
                    TrackingUrlFirer.fire(it, 900)
                }
            }
            ad.run {
                deleteCachedFile("video")
                deleteCachedFile("endCard")
                deleteCachedFile("icon")
                // The log entry holds device info, the current millisecond time, the message, the
                // code and the full ad markup, and is written to logFilePath. If logging throws,
                // the state reset below is skipped.
                BidService.logError(logTag,
                    "Sdk Ver: 2.2.18 Device Info: $deviceInfo Time is : ${
                        System.currentTimeMillis()
                    }ErrMsg: is $errMsg  and err Code is $errorCode\nAdm is \n $adMarkup",
                    logFilePath)
                isLoaded.set(false)
                activityRef?.clear()
                activityRef = null
                ShowFullScreenVideo.adListener = null
            }
        }
    }

    /**
     * Fires only the VAST "skip" trackers. It pings no bid tracker and does no cleanup.
     */
    override fun onSkip() {
        runCatching {
            ad.vastData?.creative?.trackingEvents?.let { events ->
                val urls = mutableListOf<String>()
                events.filterKeys { it == "skip" }.forEach { (_, links) ->
                    urls.addAll(links)
                }
                TrackingUrlFirer.fire(urls)
            }
        }
    }

}
