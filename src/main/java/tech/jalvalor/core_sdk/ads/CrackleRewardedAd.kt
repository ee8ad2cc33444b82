/*
 * Wraps one rewarded full-screen ad for a host app, which creates it, sets its listeners and a bid
 * price or floor, then loads it, checks readiness and shows it. The ad unit is looked up under
 * AdFormat.InterstitialFormat2. loadAd tries several exits in turn: the Android version gate, a
 * non-expired cached ad, a registered mediation rate. Only if none applies does it hand off to
 * FullScreenAdCache, using callback objects that hold this instance. bidPrice, cachedAd and the
 * listeners are shared by every call. A loss notice wipes them, so listeners must be set again
 * before reuse.
 */
package tech.jalvalor.core_sdk.ads

import android.app.Activity
import android.content.Context

import androidx.annotation.Keep

import loader.RewardedCacheHitCallback
import loader.AdFailureCallback
import loader.AdSuccessCallback
import loader.RewardedCachedShowCallback
import ad.loader.RewardedAdLoadTask
import ad.loader.RewardedAdLoader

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
 * Fields are internal so the callback and task objects built with this instance can use them.
 */
class CrackleRewardedAd @Keep constructor(internal val context: Context,adId:String?) {
    /**
     * Starts at 0.0. sendBidPrice stores the given price plus 0.01, sfp stores the floor
     * unchanged, and releaseInstance resets it to 0.0.
     */
    internal var bidPrice = 0.0
    /**
     * Read through AdCacheCleaner.clearExpired before every use, so an expired ad is replaced by
     * whatever that call returns.
     */
    internal var cachedAd: CacheAd? = null
    internal var adUnitId: String? = null
    internal var adListener: CrackleAdListener? = null
    internal var rewardListener: CrackleUserRewardListener? = null
    internal var adSpec: AdUnitInfo

    init {
        // Initialization is requested on every construction, and the completion callback does
        // nothing.
        CrackleSdk.initialize(context) { onInitialized() }
        adUnitId = adId
        // Resolved here so isReady, showAd and requestAd have a spec even if loadAd is never
        // called.
        adSpec = CrackleConfig.findAdUnitInfo(AdFormat.InterstitialFormat2, adId)
    }
    @Keep
    constructor(context: Context) : this(context,null)

    companion object {
        internal val initialized = AtomicBoolean(false)
        private fun onInitialized() {}

        @JvmField
        val adLoader = RewardedAdLoader()

        private fun notifyNoFillInvalidId(ad: CrackleRewardedAd) {
            ad.adListener?.onAdFailedToLoad(AdErrors.noFill)
        }
        private fun notifyNoFillBelowFloor(ad: CrackleRewardedAd) {
            ad.adListener?.onAdFailedToLoad(AdErrors.noFill)
        }
        // Reports the cached ad's eCPM only when ecpmEnabled is set; otherwise it reports 0.0.
        private fun notifyAdLoaded(ad: CrackleRewardedAd, cached: CacheAd) {
            ad.adListener?.onAdLoaded(if (CrackleConfig.config.ecpmEnabled) cached.crackleAd.eCpm else 0.0)
        }
        private fun notifyNoFill(ad: CrackleRewardedAd) {
            ad.adListener?.onAdFailedToLoad(AdErrors.noFill)
        }

    }

    /**
     * If the id was already requested, this returns silently when it was also returned, and
     * reports no fill otherwise. A new id loads through the shared loader with the current
     * listeners and bidPrice.
     */
    fun requestAd(l: String) {
        if (AdRequestTracker.isAdRequested(l)) {
            if (AdReturnTracker.isAdReturned(l)) return
            TaskExecutor.runOnMainThread({ notifyNoFillInvalidId(this) })
        } else {
            adLoader.loadAd(
                context, adSpec, l, adListener, rewardListener,
                bidPrice, true, RewardedAdLoadTask(this, l)
            )
        }
    }
    @Keep
    fun isReady(): Boolean {
        // Expired ads are dropped first, so readiness never counts a stale one.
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
        returnedCached = cachedAd ?: null

        /** Notify the cached ad as loaded */
        if (returnedCached != null) {
            // The local val is captured, so the posted lambda sees this non-null ad even if
            // cachedAd changes before the main thread runs it.
            TaskExecutor.runOnMainThread({ notifyAdLoaded(this,returnedCached)})
            return
        }
        /** Now check cached mediation rates */
        if (MediationRateRegistry.hasMediationRate(AdFormat.InterstitialFormat2.name,bidPrice)) {
            TaskExecutor.runOnMainThread({ notifyNoFillBelowFloor(this) })
            return
        }
        // Re-resolved from adUnitId, which releaseInstance may have nulled since construction.
        adSpec = CrackleConfig.findAdUnitInfo(AdFormat.InterstitialFormat2, adUnitId)
        val baseRequestTime =System.currentTimeMillis().toString()
        /** Initiate the call to load the rewarded ad */
        FullScreenAdCache.loadFullScreenAd(bidPrice, baseRequestTime, AdSuccessCallback(this), AdFailureCallback(this), RewardedCacheHitCallback(this), adSpec, adListener)
        // Launch time is recorded right after the load is issued, whatever its outcome.
        AdStatsTracker.trackLaunchTime(adSpec.adUnitId)
    }
    @Keep
    fun releaseInstance() {
        // Later adListener?. calls become no-ops, while adSpec is kept.
        cachedAd = null
        adListener = null
        adUnitId = null
        rewardListener = null
        bidPrice = 0.0
    }

    @Keep
    fun sendLossNotice() {
        // Overloads without arguments default to LostToHigherBid and a winning price of 0.0.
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
        // An empty id is sent when adUnitId is null. The id is read before releaseInstance clears
        // it.
        AdNoticeRecorder.recordLoss(AdFormat.InterstitialFormat2, adUnitId ?: "", winBidPrice, cachedAd)
        releaseInstance()
    }
    @Keep
    fun sendWinNotice() {
        // Unlike the loss path, this skips the expiry check and keeps the instance's state.
        AdNoticeRecorder.recordWin(AdFormat.InterstitialFormat2, adUnitId?:"", bidPrice, cachedAd)
    }
    @Keep
    fun sendBidPrice(bidPrice: Double) {
        // Example: a bid of 2.00 is stored as 2.01.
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
        // Registers the floor for the whole format and sets bidPrice to it without the 0.01 added
        // by sendBidPrice.
        MediationRateRegistry.addMediationRate(AdFormat.InterstitialFormat2.name,floorPrice)
        bidPrice = floorPrice
    }
    @Keep
    fun showAd(activity: Activity) {
        // Expired ads are dropped before showing. The show callback receives both the activity and
        // this instance.
        cachedAd = AdCacheCleaner.clearExpired(cachedAd)
        FullScreenAdCache.showFullScreenAd( activity, cachedAd, adSpec, bidPrice,
            adListener, AdSuccessCallback(this), RewardedCachedShowCallback(
                activity,this
            )
        )
    }
}
