package ad.loader

import android.app.Activity
import ads.cache.AdStatsTracker
import ads.cache.CacheAd
import ads.cache.FrequencyCapper
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * Shows a cached full-screen ad through its SSP. The publisher's listener gets the events on the
 * main thread, the impression is counted and fed to the frequency cap, and paid events are
 * recorded as revenue of the unit and SSP.
 */
internal fun showCachedAd(
    activity: Activity,
    ssp: SSP,
    cached: CacheAd,
    listener: CrackleAdListener?,
    rewardListener: CrackleUserRewardListener?,
) {
    val events = MainThreadAdListener(listener)
    val impression = {
        AdStatsTracker.trackImpression(cached.adUnitInfo.b, cached.inHouseInfo, activity, cached.ssp)
        FrequencyCapper.recordImpression(cached.adUnitInfo.l, cached.adUnitInfo.b)
    }
    val paid = RevenueCallback(cached.adUnitInfo.b, cached.ssp)
    val reward = MainThreadRewardForwarder(rewardListener)
    val duration = cached.adUnitInfo.displayTimeLimit
    when (cached.adFormat) {
        AdFormat.R -> ssp.showRewardedAd(activity, cached.ad, events, reward, impression, paid, duration)
        AdFormat.RI -> ssp.showRewardedInterstitialAd(activity, cached.ad, events, reward, impression, paid, duration)
        AdFormat.AO -> ssp.showAppOpenAd(activity, cached.ad, events, impression, paid, duration)
        else -> ssp.showInterstitialAd(activity, cached.ad, events, impression, paid, duration)
    }
}

/** Forwards full-screen ad events to [listener] on the main thread. */
internal class MainThreadAdListener(private val listener: CrackleAdListener?) : CrackleAdListener {
    override fun onAdLoaded(eCPM: Double) = TaskExecutor.runOnMainThread { listener?.onAdLoaded(eCPM) }
    override fun onAdFailedToLoad(adsError: AdsError) = TaskExecutor.runOnMainThread { listener?.onAdFailedToLoad(adsError) }
    override fun onAdDisplayed() = TaskExecutor.runOnMainThread { listener?.onAdDisplayed() }
    override fun onAdClicked() = TaskExecutor.runOnMainThread { listener?.onAdClicked() }
    override fun onAdDismissed() = TaskExecutor.runOnMainThread { listener?.onAdDismissed() }
    override fun onAdFailedToShow(adsError: AdsError) = TaskExecutor.runOnMainThread { listener?.onAdFailedToShow(adsError) }
}

/** Records a paid event (a revenue amount) of an ad unit's ad from one SSP; other values are ignored. */
internal class RevenueCallback(private val adUnitId: String, private val sspName: String) : (Any?) -> Unit {
    constructor(adUnitInfo: AdUnitInfo, ssp: SSP) : this(adUnitInfo.adUnitId, ssp.name)

    override fun invoke(value: Any?) {
        (value as? Number)?.let { AdStatsTracker.trackRevenue(it.toDouble(), adUnitId, sspName) }
    }
}
