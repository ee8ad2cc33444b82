/*
 * Wraps one rewarded interstitial ad under AdFormat.RewardedInterstitialFormat, with the same
 * lifecycle as a rewarded ad: construct, set listeners and price, load, check readiness, show,
 * report win or loss. loadAd goes through the version gate, a non-expired cached ad and a
 * mediation-rate check before calling FullScreenAdCache. It passes a reload task, a failure
 * callback and a cache-hit callback, each bound to this instance. The ad unit id lives in a
 * private var that releaseInstance clears. Later loads and notices therefore use a null or empty
 * id until a new instance is made.
 */
package tech.jalvalor.core_sdk.ads

import android.app.Activity
import android.content.Context

import androidx.annotation.Keep

import loader.RewardedInterstitialFailureCallback
import loader.RewardedInterstitialCacheHitCallback
import loader.RewardedInterstitialCachedShowCallback
import loader.RewardedInterstitialImpressionCallback
import loader.RewardedInterstitialLoadTask
import ad.loader.RewardedInterstitialReloadTask
import ad.loader.RewardedInterstitialLoader

import ads.cache.AdCacheCleaner
import ads.cache.AdNoticeRecorder
import ads.cache.AdReturnTracker
import ads.cache.AdRequestTracker
import ads.cache.AdStatsTracker
import ads.cache.AndroidVersionGate
import ads.cache.CacheAd
import ads.cache.CrackleConfig
import ads.cache.FullScreenAdCache
import ads.cache.MediationRateRegistry

import tech.jalvalor.core_sdk.BidLossReason
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

import java.util.concurrent.atomic.AtomicBoolean

/**
 * adId stays mutable so releaseInstance can null it. loadAd and the notices read it at call time.
 */
class CrackleRewardedInterstitialAd @Keep constructor(internal val context: Context, private var adId: String?) {
    /**
     * Starts at 0.0. It holds the price plus 0.01 after sendBidPrice, the floor after sfp, and 0.0
     * after releaseInstance.
     */
    internal var bidPrice = 0.0
    /**
     * Always refreshed via AdCacheCleaner.clearExpired before readiness, loading, loss notices and
     * showing.
     */
    internal var cachedAd: CacheAd? = null
    internal var adSpec: AdUnitInfo
    internal var adListener: CrackleAdListener? = null
    internal var rewardListener: CrackleUserRewardListener? = null

    init {
        // Initialization is requested on each construction, and its callback does nothing.
        CrackleSdk.initialize(context) { onInitialized() }
        // Resolved at construction so isReady, showAd and requestAd work before any loadAd.
        adSpec = CrackleConfig.findAdUnitInfo(AdFormat.RewardedInterstitialFormat, adId)
    }
    @Keep
    constructor(context: Context) : this(context, null)

    companion object {
        internal val initialized = AtomicBoolean(false)
        private fun onInitialized() {}

        @JvmField
        val adLoader = RewardedInterstitialLoader()

        private fun notifyNoFillInvalidId(ad: CrackleRewardedInterstitialAd) {
            ad.adListener?.onAdFailedToLoad(AdErrors.noFill)
        }
        private fun notifyNoFillBelowFloor(ad: CrackleRewardedInterstitialAd) {
            ad.adListener?.onAdFailedToLoad(AdErrors.noFill)
        }
        private fun notifyAdLoaded(ad: CrackleRewardedInterstitialAd, cached: CacheAd) {
            // Passes the cached ad's eCPM only when ecpmEnabled is on; otherwise it passes 0.0.
            ad.adListener?.onAdLoaded(if (CrackleConfig.config.ecpmEnabled) cached.crackleAd.eCpm else 0.0)
        }
        private fun notifyNoFill(ad: CrackleRewardedInterstitialAd) {
            ad.adListener?.onAdFailedToLoad(AdErrors.noFill)
        }
    }

    /**
     * A repeated id that was already returned is ignored, and one not returned gets a no-fill on
     * the main thread. A new id starts a load with a task bound to this instance and the id.
     */
    fun requestAd(l: String) {
        if (AdRequestTracker.isAdRequested(l)) {
            if (AdReturnTracker.isAdReturned(l)) return
            TaskExecutor.runOnMainThread({ notifyNoFillInvalidId(this) })
        } else {
            RewardedInterstitialLoader.loadRewardedAd(
                context, adSpec, l, adListener, rewardListener,
                bidPrice, true, RewardedInterstitialLoadTask(this, l)
            )
        }
    }
    @Keep
    fun isReady(): Boolean {
        // Clearing expired ads first keeps a stale ad from counting as ready.
        cachedAd = AdCacheCleaner.clearExpired(cachedAd)
        return FullScreenAdCache.hasCachedAd(cachedAd, adSpec, bidPrice)
    }
    @Keep
    fun loadAd() {
        val returnedCached : CacheAd?
        /** Report no fill when the Android version is blocked */
        if (AndroidVersionGate.isAndroidVersionBlocked()) {
            TaskExecutor.runOnMainThread({ notifyNoFill(this)})
            return
        }
        cachedAd = AdCacheCleaner.clearExpired(cachedAd)
        // Copying into a local val keeps the posted lambda's ad non-null even if cachedAd changes
        // before it runs.
        returnedCached = cachedAd ?: null

        /** Notify the cached ad as loaded */
        if (returnedCached != null) {
            // A cached ad short-circuits the load and is reported as loaded again.
            TaskExecutor.runOnMainThread({ notifyAdLoaded(this,returnedCached)})
            return
        }
        /** Now check cached mediation rates */
        if (MediationRateRegistry.hasMediationRate(AdFormat.RewardedInterstitialFormat.name,bidPrice)) {
            TaskExecutor.runOnMainThread({ notifyNoFillBelowFloor(this) })
            return
        }
        // Re-resolved with the current adId, which is null after releaseInstance.
        adSpec  = CrackleConfig.findAdUnitInfo(AdFormat.RewardedInterstitialFormat, adId)
        val baseRequestTime = System.currentTimeMillis().toString()
        /** Initiate the call to load the rewarded interstitial ad */
        FullScreenAdCache.loadFullScreenAd(bidPrice, baseRequestTime, RewardedInterstitialReloadTask(this), RewardedInterstitialFailureCallback(this), RewardedInterstitialCacheHitCallback(this), adSpec, adListener)
        // Launch time is tracked once the load has been issued, not when it completes.
        AdStatsTracker.trackLaunchTime(adSpec.adUnitId)
    }
    @Keep
    fun releaseInstance() {
        cachedAd = null
        adListener = null
        // Later loads then resolve the spec with a null id, and notices send an empty id.
        adId = null
        rewardListener = null
        bidPrice = 0.0
    }

    @Keep
    fun sendLossNotice() {
        // Defaults to LostToHigherBid with a winning price of 0.0.
        sendLossNotice(BidLossReason.LostToHigherBid, 0.0)
    }
    @Keep
    fun sendLossNotice(winBidPrice: Double) {
        sendLossNotice(BidLossReason.LostToHigherBid, winBidPrice)
    }
    @Keep
    fun sendLossNotice(bidLossReason: BidLossReason) {
        sendLossNotice(bidLossReason, 0.0)
    }
    @Keep
    fun sendLossNotice(bidLossReason: BidLossReason, winBidPrice: Double) {
        cachedAd = AdCacheCleaner.clearExpired(cachedAd)
        // adId is read before releaseInstance nulls it; a null id is sent as an empty string.
        AdNoticeRecorder.recordLoss(
            AdFormat.RewardedInterstitialFormat, adId ?: "",
            winBidPrice, cachedAd
        )
        // Releasing clears bidPrice, cachedAd and the listeners, so the instance must be set up
        // again before reuse.
        releaseInstance()
    }
    @Keep
    fun sendWinNotice() {
        // Sends this instance's own bidPrice and does not release state or check expiry.
        AdNoticeRecorder.recordWin(AdFormat.RewardedInterstitialFormat, adId?:"", bidPrice, cachedAd)
    }
    @Keep
    fun sendBidPrice(bidPrice: Double) {
        // Example: a bid of 1.50 is stored as 1.51.
        this.bidPrice = bidPrice + 0.01;
    }
    @Keep
    fun setListener(listener: CrackleAdListener) {
        adListener = listener
    }
    @Keep
    fun setRewardedListener(listener: CrackleUserRewardListener) {
        rewardListener = listener
    }
    @Keep
    fun sfp(floorPrice: Double) {
        // The floor is registered for the whole format, and bidPrice takes the floor without the
        // 0.01 increment.
        MediationRateRegistry.addMediationRate(AdFormat.RewardedInterstitialFormat.name,floorPrice)
        bidPrice = floorPrice
    }
    @Keep
    fun showAd(activity: Activity) {
        cachedAd = AdCacheCleaner.clearExpired(cachedAd)
        // Impression reporting goes to RewardedInterstitialImpressionCallback, and the cached-show
        // callback gets the activity and this instance.
        FullScreenAdCache.showFullScreenAd( activity, cachedAd, adSpec, bidPrice, adListener, RewardedInterstitialImpressionCallback(this), RewardedInterstitialCachedShowCallback(activity, this))
    }
}
