/*
 * Gives callers an interstitial ad unit. Each instance keeps a listener, the resolved AdUnitInfo,
 * a cached ad and a bid price, and delegates loading and display to FullScreenAdCache and
 * InterstitialLoader through callback objects bound to itself. loadAd tries a version gate, a
 * still-valid cached ad and the mediation-rate registry, in that order. Only then does it ask
 * FullScreenAdCache to load and record a launch time. Set the bid with sendBidPrice or sfp before
 * loading, since the load, isReady and showAd all read bidPrice. A loss notice records the result
 * and clears the instance with releaseInstance.
 */
package tech.jalvalor.core_sdk.ads

import android.app.Activity
import android.content.Context

import androidx.annotation.Keep

import loader.FallbackCallback
import loader.InterstitialDismissCallback
import loader.InterstitialErrorCallback
import loader.InterstitialLoadedCallback
import ad.loader.InterstitialLoader
import loader.InterstitialCacheHitCallback
import loader.InterstitialShowCallback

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

class CrackleInterstitialAd @Keep constructor(
    @JvmField val context: Context,
    @JvmField var adUnitId: String?
) {
    @Keep
    constructor(context: Context) : this(context, null)

    /**
     * A single InterstitialLoader instance shared across all instances.
     */
    companion object {
        @JvmField
        val loader = InterstitialLoader()

        @JvmField
        val initialized = AtomicBoolean(false)
    }

    @JvmField
    var listener: CrackleAdListener? = null

    /**
     * Resolved from AdCache for the interstitial format and adUnitId, and replaced on each loadAd
     * call.
     */
    @JvmField
    var adConfig: AdUnitInfo

    /**
     * Every reader reassigns it from clearExpired() first, so each method works on what that check
     * leaves.
     */
    @JvmField
    var adHolder: CacheAd? = null

    @JvmField
    var bidPrice: Double = 0.0

    init {
        CrackleSdk.initialize(context) {}
        adConfig = AdCache.findAdUnitInfo(AdFormat.Interstitial, adUnitId)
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
     * Each loss overload lands here with LostToHigherBid or 0.0 filled in. The winning price and
     * the checked holder are recorded, then the instance is reset so its old listener and price
     * are not reused.
     */
    @Keep
    fun sendLossNotice(bidLossReason: BidLossReason, winBidPrice: Double) {
        adHolder = adHolder.clearExpired()
        AdNoticeRecorder.recordLoss(AdFormat.Interstitial, adUnitId ?: "", winBidPrice, adHolder)
        releaseInstance()
    }

    /**
     * An already requested unit is skipped if it has returned, or answered with noFill if it has
     * not. Otherwise InterstitialLoader takes the request with a FallbackCallback for this
     * instance and unitId.
     */
    fun loadAdForUnit(unitId: String) {

        if (isAdRequested(unitId)) {
            if (isAdReturned(unitId)) return

            TaskExecutor.runOnMainThread {
                listener?.onAdFailedToLoad(AdErrors.noFill)
            }
            return
        }

        InterstitialLoader.loadAd(
            context,
            adConfig,
            unitId,
            listener,
            bidPrice,
            true,
            FallbackCallback(this, unitId)
        )
    }

    @Keep
    fun isReady(): Boolean {
        adHolder = adHolder.clearExpired()
        // Readiness depends on the holder, the unit config and the current bidPrice together.
        return FullScreenAdCache.hasCachedAd(adHolder, adConfig, bidPrice)
    }

    @Keep
    fun loadAd() {
        if (isAndroidVersionBlocked()) {
            TaskExecutor.runOnMainThread {
                listener?.onAdFailedToLoad(AdErrors.noFill)
            }
            return
        }

        adHolder = adHolder.clearExpired()
        // A cached ad short-circuits the load: the listener gets onAdLoaded at once and no cache
        // load is started.
        adHolder?.let { cachedAd ->
            TaskExecutor.runOnMainThread {
                listener?.onAdLoaded(if (AdCache.config.z) cachedAd.adInfo.eCpm else 0.0)
            }
            return
        }

        // The check uses the current bidPrice, so an earlier call to sfp or sendBidPrice changes
        // its result.
        if (MediationRateRegistry.hasMediationRate(AdFormat.Interstitial.formatName, bidPrice)) {
            TaskExecutor.runOnMainThread {
                listener?.onAdFailedToLoad(AdErrors.noFill)
            }
            return
        }

        adConfig = AdCache.findAdUnitInfo(AdFormat.Interstitial, adUnitId)

        // The current time in milliseconds, as a string, identifies this load request.
        val requestId = System.currentTimeMillis().toString()

        FullScreenAdCache.loadFullScreenAd(
            bidPrice,
            requestId,
            InterstitialLoadedCallback(this),
            InterstitialErrorCallback(this),
            InterstitialCacheHitCallback(this),
            adConfig,
            listener
        )
        // Launch time is tracked after the load call is issued, keyed by the unit config just
        // resolved.
        AdStatsTracker.trackLaunchTime(adConfig.adUnitKey)
    }

    @Keep
    fun releaseInstance() {
        listener = null
        adUnitId = null
        adHolder = null
        bidPrice = 0.0
    }

    @Keep
    fun sendBidPrice(bidPrice: Double) {
        // Adds 0.01 to the bid, so 2.00 becomes 2.01; releaseInstance sets it back to 0.0.
        this.bidPrice = bidPrice + 0.01
    }

    @Keep
    fun sendWinNotice() {
        // Reports the stored bidPrice, which includes any 0.01 added by sendBidPrice, and leaves
        // the instance as it is.
        AdNoticeRecorder.recordWin(AdFormat.Interstitial, adUnitId ?: "", bidPrice, adHolder)
    }

    @Keep
    fun setListener(listener: CrackleAdListener) {
        this.listener = listener
    }

    @Keep
    fun sfp(floorPrice: Double) {
        MediationRateRegistry.addMediationRate(AdFormat.Interstitial.formatName, floorPrice)
        // Registers the floor price for the interstitial format and uses it as the bid, replacing
        // any earlier sendBidPrice value.
        bidPrice = floorPrice
    }

    @Keep
    fun showAd(activity: Activity) {
        // Expired holders are cleared before the show call, so FullScreenAdCache receives only
        // what clearExpired returns.
        adHolder = adHolder.clearExpired()
        FullScreenAdCache.showFullScreenAd(
            activity,
            adHolder,
            adConfig,
            bidPrice,
            listener,
            InterstitialDismissCallback(this),
            InterstitialShowCallback(activity, this)
        )
    }

}
