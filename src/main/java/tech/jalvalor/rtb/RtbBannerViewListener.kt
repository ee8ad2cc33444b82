/*
 * Bridges an RTB banner view's callbacks to a `CrackleAdViewAdListener`. Each load gives the
 * shared holder key a new timestamp suffix and detaches the view from its parent. It then queues
 * the view in `CrackleAdManager` under that key and the first entry of `formats`, and reports the
 * paid value and the load. An impression clears ads queued under the key and calls
 * `impressionCallback`. A failure destroys the view before forwarding the error.
 */
package tech.jalvalor.rtb

import tech.jalvalor.s10.ZZS10
import android.content.Context
import android.view.ViewGroup
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbBannerView
import tech.jalvalor.cracklertbsdk.data.AdData
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbBannerViewListener

class RtbBannerViewListener(
    private val listener: CrackleAdViewAdListener,
    private val holder: Ref.ObjectRef<String>,
    private val impressionCallback: () -> Unit,
    private val view: CrackleRtbBannerView,
    private val adapter: ZZS10,
    private val context: Context,
    private val formats: List<AdFormat>,
    private val adExpiryTime: Int,
    private val crackleAdUnitId: String,
    private val paidEventCallback: app.functions.PaidEventCallback
) : CrackleRtbBannerViewListener {
    override fun onAdLoadSucceeded(data: AdData) {
        // `holder` is a shared reference, so the caller sees the new key. For example, "abc"
        // becomes "abc_1000" at millis 1000, and a second load appends another suffix to that.
        holder.element = holder.element + "_" + System.currentTimeMillis()
        (view.parent as? ViewGroup)?.removeAllViews()

        val crackleAd = CrackleAd(data.cpm, data.width, data.height)
        // Attribution is added only for a `dpName` of one or two characters.
        if (data.dpName.isNotEmpty() && data.dpName.length < 3) {
            adapter.addAdAttribution(view, context, data.dpName)
        }

        // Pass loaded ad to central manager
        CrackleAdManager.addAdToQueue(
            context.applicationContext,
            adapter.name,
            formats[0],
            listOf(view),
            if (adExpiryTime <= 0) 55 else adExpiryTime,
            crackleAdUnitId,
            crackleAd,
            holder.element
        )
        // `formats` must not be empty, since only its first entry is used above. Here cpm / 1000
        // goes to the paid event before the load is reported.
        paidEventCallback.invoke(data.cpm / 1000)

        listener.onAdLoaded(data.cpm)
    }

    override fun onAdLoadFailed(error: AdError) {
        // The view is destroyed before the listener hears of the failure.
        view.destroy()
        listener.onAdFailedToLoad(
            AdsError(
                error.code,
                error.message
            )
        )
    }

    override fun onAdImpression() {
        // This uses the key as it stands now, so it matches the key from the most recent load.
        CrackleAdManager.removeImpressionAds(holder.element)
        impressionCallback.invoke()
    }

    override fun onAdDisplayed() {}
    override fun onAdFailedToDisplay() {}
    override fun onAdClicked() {
        listener.onAdClicked()
    }
}
