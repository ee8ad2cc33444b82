/*
 * Wraps an app-open ad unit for callers. Each instance holds its listener, resolved unit config,
 * cached ad and bid price, and hands the actual loading and showing to FullScreenAdCache and a
 * shared loader, passing callback objects bound to this instance. loadAd tries its checks in a
 * fixed order: a version gate, then a cached ad, then the mediation-rate registry. Only after
 * those does it start a cache load. Callers set the bid with sendBidPrice or sfp before loading,
 * because the load, readiness and show calls all read bidPrice. A loss notice records the result
 * and then wipes the instance through releaseInstance.
 */
package tech.jalvalor.core_sdk.ads

import android.app.Activity
import android.content.Context

import androidx.annotation.Keep

import loader.AdLoadedCallback
import loader.AdShowCallback
import ad.loader.AppOpenAdLoader
import loader.AppOpenFallbackCallback
import loader.AppOpenErrorCallback
import loader.AppOpenCacheHitCallback
import loader.ShowDismissCallback

import ads.cache.AdCache
import ads.cache.AdNoticeRecorder
import ads.cache.AdStatsTracker
import ads.cache.CacheAd
import ads.cache.FullScreenAdCache
import ads.cache.MediationRateRegistry
import ads.cache.clearExpired
import ads.cache.AdRequestTracker.isAdRequested
import ads.cache.AdReturnTracker.isAdReturned
import ads.cache.AndroidVersionGate.isAndroidVersionBlocked

import java.util.concurrent.atomic.AtomicBoolean

import tech.jalvalor.core_sdk.BidLossReason
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdListener

/**
 * Two constructors let callers create the ad with or without a unit id; a null id is passed as is
 * to AdCache.findAdUnitInfo.
 */
class CrackleAppOpenAd @Keep constructor(
    @JvmField val context: Context,
    @JvmField var adUnitId: String?
) {
    @Keep
    constructor(context: Context) : this(context, null)

    /**
     * loader is one AppOpenAdLoader shared by every instance and used by loadAdForUnit.
     */
    companion object {
        @JvmField
        internal val loader = AppOpenAdLoader()

        @JvmField
        val initialized = AtomicBoolean(false)
    }

    @JvmField
    var listener: CrackleAdListener? = null

    @JvmField
    var adConfig: AdUnitInfo

    /**
     * Every method that reads the holder first reassigns it from clearExpired(), so each one works
     * on what that check leaves.
     */
    @JvmField
    var adHolder: CacheAd? = null

    /**
     * Price used by load, readiness and show. It is 0.0 until sendBidPrice or sfp sets it, and
     * releaseInstance puts it back to 0.0.
     */
    @JvmField
    var bidPrice: Double = 0.0

    /**
     * adConfig is resolved from the id given at construction; loadAd looks it up again with the
     * current adUnitId.
     */
    init {
        CrackleSdk.initialize(context) {}
        adConfig = AdCache.findAdUnitInfo(AdFormat.AO, adUnitId)
    }

    @Keep
    fun sendLossNotice() {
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

    /**
     * Every loss overload ends here with LostToHigherBid or 0.0 filled in. Afterwards the instance
     * is reset, so it needs a new listener and price before reuse.
     */
    @Keep
    fun sendLossNotice(bidLossReason: BidLossReason, winBidPrice: Double) {
        adHolder = adHolder.clearExpired()
        AdNoticeRecorder.recordLoss(AdFormat.AO, adUnitId ?: "", winBidPrice, adHolder)
        releaseInstance()
    }

    /**
     * A unit that was already requested and returned is ignored. One that was requested but not
     * returned gets noFill on the main thread. Only a fresh unit goes to the loader, together with
     * a fallback callback bound to this instance and unitId.
     */
    fun loadAdForUnit(unitId: String) {

        if (isAdRequested(unitId)) {
            if (isAdReturned(unitId)) return

            TaskExecutor.runOnMainThread {
                listener?.onAdFailedToLoad(AdErrors.noFill)
            }
            return
        }

        loader.loadAd(
            context,
            adConfig,
            unitId,
            listener,
            bidPrice,
            true,
            AppOpenFallbackCallback(this, unitId),)
    }

    @Keep
    fun isReady(): Boolean {
        adHolder = adHolder.clearExpired()
        return FullScreenAdCache.hasCachedAd(adHolder, adConfig, bidPrice)
    }

    @Keep
    fun loadAd() {
        // Each early exit below posts its result to the main thread and returns before
        // loadFullScreenAd is reached.
        if (isAndroidVersionBlocked()) {
            TaskExecutor.runOnMainThread {
                listener?.onAdFailedToLoad(AdErrors.noFill)
            }
            return
        }

        adHolder = adHolder.clearExpired()
        adHolder?.let { cachedAd ->
            TaskExecutor.runOnMainThread {
                // The cached eCpm is reported only when AdCache.config.z is true; otherwise the
                // listener receives 0.0.
                listener?.onAdLoaded(if (AdCache.config.z) cachedAd.adInfo.eCpm else 0.0)
            }
            return
        }

        if (MediationRateRegistry.hasMediationRate(AdFormat.AO.formatName, bidPrice)) {
            TaskExecutor.runOnMainThread {
                listener?.onAdFailedToLoad(AdErrors.noFill)
            }
            return
        }

        // The config is looked up again because adUnitId is a public var and releaseInstance sets
        // it to null.
        adConfig = AdCache.findAdUnitInfo(AdFormat.AO, adUnitId)

        // The request id is the current epoch time in milliseconds, as text.
        val requestId = System.currentTimeMillis().toString()

        FullScreenAdCache.loadFullScreenAd(
            bidPrice,
            requestId,
            AdLoadedCallback(this),
            AppOpenErrorCallback(this),
            AppOpenCacheHitCallback(this),
            adConfig,
            listener
        )
        AdStatsTracker.trackLaunchTime(adConfig.adUnitKey)
    }

    /**
     * Clears per-request state only; context and adConfig are kept.
     */
    @Keep
    fun releaseInstance() {
        listener = null
        adUnitId = null
        adHolder = null
        bidPrice = 0.0
    }

    /**
     * Stores the given bid plus 0.01, so 1.50 becomes 1.51. A later sfp call overwrites it.
     */
    @Keep
    fun sendBidPrice(bidPrice: Double) {
        this.bidPrice = bidPrice + 0.01
    }

    @Keep
    fun sendWinNotice() {
        AdNoticeRecorder.recordWin(AdFormat.AO, adUnitId ?: "", bidPrice, adHolder)
    }

    @Keep
    fun setListener(listener: CrackleAdListener) {
        this.listener = listener
    }

    /**
     * Registers floorPrice for the app-open format and also uses it as bidPrice, which the
     * mediation-rate check in loadAd then reads.
     */
    @Keep
    fun sfp(floorPrice: Double) {
        MediationRateRegistry.addMediationRate(AdFormat.AO.formatName, floorPrice)
        bidPrice = floorPrice
    }

    @Keep
    fun showAd(activity: Activity) {
        adHolder = adHolder.clearExpired()
        FullScreenAdCache.showFullScreenAd(
            activity,
            adHolder,
            adConfig,
            bidPrice,
            listener,
            ShowDismissCallback(this),
            AdShowCallback(activity, this)
        )
    }

}
