/*
 * Forwards full-screen static ad events to the interstitial's listener, and fires the bid's
 * tracking URLs and session counters. Dismissal and display errors both clear isLoaded and drop
 * the activity reference. The click and display paths use the isRendering and isPending flags so
 * their tracker and counter run once per ad. The listener callbacks themselves still fire every
 * time.
 */
package app.rtb.loader

import bidding.BidService
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd
import session.AdSessionStore
import fullscreen.StaticAdListener

class InterstitialStaticAdListener(
    private val ad: CrackleRtbInterstitialAd,
) : StaticAdListener {
    /**
     * The listener is notified before the state is reset, so it still sees isLoaded as true during
     * the callback.
     */
    override fun onAdDismissed() {
        ad.adListener?.onAdDismissed()
        ad.isLoaded.set(false)
        ad.activityRef?.clear()
        ad.activityRef = null
    }

    override fun onError(
        errorCode: Int,
        errMsg: String,
    ) {
        // Besides the same reset as dismissal, the error is logged with the error code, message
        // and ad markup.
        ad.adListener?.onAdFailedToDisplay(errMsg)
        ad.isLoaded.set(false)
        ad.activityRef?.clear()
        ad.activityRef = null
        BidService.logError(
            ad.logTag,
            "Sdk Ver: 2.2.18 " +
                " Time is : " + System.currentTimeMillis() + "ErrMsg: is " + errMsg +
                "  and err Code is " + errorCode + "\nAdm is \n " + ad.adMarkup,
            ad.logFilePath,
        )
    }

    override fun onAdClicked() {
        runCatching {
            ad.adListener?.onAdClicked()
            // Only the first click bumps clickCount and pings clickTracker. Later clicks reach
            // onAdClicked only.
            if (!ad.isRendering.get()) {
                ad.isRendering.set(true)
                AdSessionStore.clickCount.let { it.set(it.get() + 1) }
                ad.bidResponse?.clickTracker
                    ?.let { BidService.pingUrl(it) }
            }
        }
    }

    override fun onAdDisplayed() {
        runCatching {
            ad.adListener?.onAdDisplayed()
            ad.adListener?.onAdImpression()
            // Displayed and impression are both reported on every call. The impression counter and
            // tracker run only the first time, guarded by isPending.
            if (!ad.isPending.get()) {
                ad.isPending.set(true)
                AdSessionStore.impressionCount.let { it.set(it.get() + 1) }
                ad.bidResponse?.impressionTracker
                    ?.let { BidService.pingUrl(it) }
            }
        }
    }

    /**
     * Unlike clicks and impressions, this has no guard, so each call pings the viewability URL
     * again.
     */
    override fun onAdViewabilityGenerated() {
        runCatching {
            ad.bidResponse?.viewabilityUrl
                ?.let { BidService.pingUrl(it) }
        }
    }
}
