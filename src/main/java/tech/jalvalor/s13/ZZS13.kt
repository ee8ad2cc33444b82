package tech.jalvalor.s13

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.network.ApiClient
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbRewardedAd
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.data.CrackleReward
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialAdListener
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbRewardedAdListener

class ZZS13 {

    companion object {
        fun handleClick(
            listener: CrackleAdViewAdListener?,
            data: List<Any>,
            context: Context,
            adapter: ZZS13,
            v: View
        ) {
            // The listener is told about the click before any tracker fires, even when there are
            // no trackers or landing URL.
            listener?.onAdClicked()
            // Click tracking URLs are joined with "~~~"
            val clickUrls =
                (data.getOrNull(1)?.toString() ?: "")
                    .split("~~~")
                    .filter { it.isNotBlank() }

            clickUrls.forEach { adapter.firePings(it) }

            // Index 2 is the landing URL. When it is blank, only trackers fire and no activity is
            // started.
            val clickUrl = data.getOrNull(2)?.toString() ?: ""

            if (clickUrl.isNotBlank()) {
                val browserIntent =
                    Intent(Intent.ACTION_VIEW)

                browserIntent.data = Uri.parse(clickUrl)

                // Required because the context may not be an Activity.
                browserIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                )

                context.startActivity(browserIntent)
            }
        }
    }

    private suspend fun runSuspend(
        url: String,
        adapter: ZZS13,
        listener: CrackleAdListener,
        format: AdFormat,
        context: Context,
        price: Double,
        loadData: Any?,
        timeout: Int,
        placement: String,
        cb: (Double) -> Unit
    ) {
        try {
            val response =
                ApiClient.request(url, "GET", null, null, null)

            val markup = response.data as String?

            if (!markup.isNullOrEmpty() && markup.length > 500) {

                // Interstitial and app-open formats use the interstitial renderer, and the other
                // two full-screen formats use the rewarded one. Any other format fails the load.
                if (format is AdFormat.InterstitialFormat || format is AdFormat.AppOpenFormat) {

                    val rtbInterstitialAd =
                        CrackleRtbInterstitialAd()

                    rtbInterstitialAd.setListener(
                        RtbInterstitialListener(
                            listener, price, context, adapter, format, rtbInterstitialAd,
                            loadData, timeout, placement, cb
                        )
                    )
                    rtbInterstitialAd.load(context, markup)

                } else if (format is AdFormat.InterstitialFormat2 || format is AdFormat.RewardedInterstitialFormat) {

                    val rtbRewardedAd =
                        CrackleRtbRewardedAd()

                    rtbRewardedAd.setListener(
                        RtbRewardedLoadListener(
                            listener, price, context, adapter, format, rtbRewardedAd,
                            loadData, timeout, placement, cb
                        )
                    )

                    rtbRewardedAd.load(context, markup)

                } else {
                    listener.onAdFailedToLoad(adapter.internalErrorMsg)
                }

            } else {
                listener.onAdFailedToLoad(adapter.internalErrorMsg)
            }

        } catch (e: Throwable) {
            CrackleAdManager.reportSspException(
                e.stackTraceToString(),
                "ssp=s13&core=1.2.4&sv=${adapter.sdkVersion}&av=1.2.4.0"
            )
            listener.onAdFailedToLoad(adapter.internalErrorMsg)
        }
    }

    class InterstitialEventForwarder(
        private val listener: CrackleAdListener,
        private val adapter: ZZS13,
        private val impressionCb: () -> Unit
    ): CrackleRtbInterstitialAdListener {

        override fun onAdClicked() {
            listener.onAdClicked()
        }

        override fun onAdDismissed() {
            listener.onAdDismissed()
        }

        override fun onAdDisplayed() {
            listener.onAdDisplayed()
        }

        /**
         * The renderer's message is dropped, and the adapter's generic error is reported instead.
         */
        override fun onAdFailedToDisplay(errMsg: String) {
            listener.onAdFailedToShow(adapter.internalErrorMsg)
        }

        override fun onAdImpression() {
            impressionCb.invoke()
        }

        /**
         * Load results are handled by the load listener, so these stay empty here.
         */
        override fun onAdLoadFailed(error: AdError) {
        }

        override fun onAdLoadSucceeded(p: AdDataFullScreen) {
        }
    }

    /**
     * Acts only on load results. Display, click and reward events for the shown ad are handled by
     * RewardedEventForwarder.
     */
    class RtbRewardedLoadListener(
        private val listener: CrackleAdListener,
        private val price: Double,
        private val context: Context,
        private val adapter: ZZS13,
        private val format: AdFormat,
        private val rtbRewardedAd: CrackleRtbRewardedAd,
        private val loadData: Any?,
        private val timeout: Int,
        private val placement: String,
        private val cb: (Double) -> Unit
    ): CrackleRtbRewardedAdListener {

        override fun onAdClicked() {
        }

        override fun onAdDismissed() {
        }

        override fun onAdDisplayed() {
        }

        override fun onAdFailedToDisplay(errMsg: String) {
        }

        override fun onAdImpression() {
        }

        override fun onAdLoadFailed(error: AdError) {
            listener.onAdFailedToLoad(
                AdsError(error.code, error.message)
            )
        }

        override fun onAdLoadSucceeded(p: AdDataFullScreen) {
            val ca = CrackleAd(price, 0, 0)
            // loadData must be a List with at least four entries; its element at index 3 is queued
            // alongside the loaded ad. A timeout of zero or less falls back to 230.
            CrackleAdManager.addAdToQueue(
                context.applicationContext, adapter.name,
                format, listOf(rtbRewardedAd, (loadData as List<*>)[3]),
                (if (timeout > 0) timeout else 230),
                placement, ca,
                ""
            )
            // The callback receives the price divided by 1000 (2500.0 gives 2.5), while the
            // listener gets the undivided price.
            cb.invoke(price / 1000.toDouble())
            listener.onAdLoaded(price)
        }

        override fun onUserRewarded(rwd: CrackleReward) {
        }
    }

    class RewardedEventForwarder(
        private val listener: CrackleAdListener,
        private val adapter: ZZS13,
        private val impressionCb: () -> Unit,
        private val userRewardListener: CrackleUserRewardListener?,
    ): CrackleRtbRewardedAdListener {

        override fun onAdClicked() {
            listener.onAdClicked()
        }

        override fun onAdDismissed() {
            listener.onAdDismissed()
        }

        override fun onAdDisplayed() {
            listener.onAdDisplayed()
        }

        override fun onAdFailedToDisplay(errMsg: String) {
            listener.onAdFailedToShow(adapter.internalErrorMsg)
        }

        override fun onAdImpression() {
            impressionCb.invoke()
        }

        override fun onAdLoadFailed(error: AdError) {
        }

        override fun onAdLoadSucceeded(p: AdDataFullScreen) {
        }

        /**
         * The renderer's reward contents are not passed on, because a fresh core reward is sent.
         */
        override fun onUserRewarded(rwd: CrackleReward) {
            userRewardListener?.onUserRewarded(
                tech.jalvalor.core_sdk.CrackleReward()
            )
        }
    }

    class AdViewPreDrawListener(
        private val view: View,
        private val layout: FrameLayout,
        private val impressionCb: () -> Unit,
        private val data: List<Any>,
        private val adapter: ZZS13,
        private val listener: CrackleAdViewAdListener?,
        private val context: Context,
    ): ViewTreeObserver.OnPreDrawListener {

        /**
         * Always returns true so the current frame still draws, whether or not the view is visible
         * yet.
         */
        override fun onPreDraw(): Boolean {

            try {
                val visibleBounds = Rect()

                if (view.getGlobalVisibleRect(visibleBounds)
                    && visibleBounds.height() > 0
                    && visibleBounds.width() > 0
                ) {
                    // Removing the listener on the first frame with a non-empty visible area makes
                    // the impression callback and pings fire at most once.
                    layout.viewTreeObserver?.removeOnPreDrawListener(this)

                    impressionCb.invoke()

                    // Impression tracking URLs are joined with "~~~"
                    val impUrls =
                        (data.getOrNull(0)?.toString() ?: "")
                            .split("~~~")
                            .filter { it.isNotBlank() }

                    impUrls.forEach { adapter.firePings(it) }

                    // Clicks are wired only after the impression, so taps before the view is first
                    // visible do nothing.
                    layout.setOnClickListener { handleClick(listener, data, context, adapter, it) }
                }

            } catch (e: Throwable) {
                CrackleAdManager.reportSspException(
                    e.stackTraceToString(),
                    "ssp=s13&core=1.2.4&sv=${adapter.sdkVersion}&av=1.2.4.0"
                )
            }
            return true
        }
    }
}
