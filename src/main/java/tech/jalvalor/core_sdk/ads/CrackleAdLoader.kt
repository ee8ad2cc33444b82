/*
 * Loads one ad for an ad unit, either a native ad or a unified ad that may come back as a native
 * ad or a banner view, first trying a cached ad and otherwise starting a network load through
 * SspLoadSequencer. loadAd runs the version and floor checks, resolves the AdUnitInfo and hands it
 * to a task or callback object built around this loader. loadNativeAd and loadUnifiedAd share
 * currentAd, adView and bidPrice. sendBidPrice or sfp set the price before loading, and
 * sendWinNotice or sendLossNotice report the auction outcome afterwards. A loss notice destroys
 * the loader, and destroyed loaders ignore later loads.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import androidx.annotation.Keep
import app.functions.PaidEventCallback
import ad.loader.AdLoaderInvokeTask
import adloader.DefaultLoadCallback
import adloader.FallbackLoadCallback
import ad.loader.SspLoadSequencer
import ad.loader.NetworkOrderComparator
import adloader.UnifiedLoadCallback
import ads.cache.AdCache
import ads.cache.AdCacheFinder
import ads.cache.AdNoticeRecorder
import ads.cache.AdRequestTracker
import ads.cache.AdReturnTracker
import ads.cache.AdStatsTracker
import ads.cache.AndroidVersionGate
import ads.cache.CacheAd
import ads.cache.ErrorReporter
import ads.cache.EcpmDescComparator
import ads.cache.FrequencyCapper
import ads.cache.MediationRateRegistry
import ads.cache.SspSelector
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.AdSize
import tech.jalvalor.core_sdk.BidLossReason
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.R
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

/**
 * adSizes is empty for a native-only loader; when the Builder fills it, it is already sorted and
 * index 0 drives cache lookups and notices.
 */
class CrackleAdLoader(
    private val context: Context,
    private val adSizes: ArrayList<AdFormat>,
    private val adUnitId: String,
    private val nativeCallback: PaidEventCallback?,
    private val adViewCallback: PaidEventCallback?,
    private val adListener: CrackleAdViewAdListener?
) {
    /**
     * Holds 0.0 until sendBidPrice or sfp sets it; loads pass it as the minimum price and cache
     * floor, and 0.0 is what enables the bidder-price check in both load methods.
     */
    private var bidPrice: Double = 0.0
    /**
     * Holds the ad most recently served from the cache; it is released before a new cache hit
     * replaces it and is passed to win and loss notices.
     */
    private var currentAd: CacheAd? = null
    /**
     * Set only when a unified cache hit yields a non-native ad, so destroyCurrentAd can release
     * that banner view.
     */
    private var adView: CrackleAdView? = null
    /**
     * Once set, both load methods and loadAd return at once; getAndSet in destroy makes teardown
     * run only once.
     */
    private val destroyed = AtomicBoolean(false)

    /**
     * These objects live in the companion, so every loader instance in the process shares the same
     * values.
     */
    companion object {
        val adRequester = SspLoadSequencer()
        val loadInProgress = AtomicBoolean(false)
        val requestInProgress = AtomicBoolean(false)
    }

    /**
     * Defaults to losing to a higher bid at a winning price of 0.0.
     */
    @Keep
    fun sendLossNotice() {
        sendLossNotice(BidLossReason.LostToHigherBid, 0.0)
    }

    /**
     * Keeps the default reason and forwards the given winning price.
     */
    @Keep
    fun sendLossNotice(winBidPrice: Double) {
        sendLossNotice(BidLossReason.LostToHigherBid, winBidPrice)
    }

    /**
     * Keeps the given reason and forwards a winning price of 0.0.
     */
    @Keep
    fun sendLossNotice(bidLossReason: BidLossReason) {
        sendLossNotice(bidLossReason, 0.0)
    }

    /**
     * Reports the loss, then tears the loader down for good.
     */
    @Keep
    fun sendLossNotice(
        bidLossReason: BidLossReason,
        winBidPrice: Double
    ) {
        val ad = currentAd
        // A missing or expired ad is released first, so the notice then carries null instead of a
        // stale ad.
        if (ad == null || ad.expiryTime <= System.currentTimeMillis()) {
            destroyCurrentAd()
            currentAd = null
        }
        // A native-only loader has no sizes, so it falls back to the native format.
        AdNoticeRecorder.recordLoss(if (adSizes.isEmpty()) AdFormat.NativeFormat else adSizes[0], adUnitId, winBidPrice, currentAd)
        // Clearing currentAd before destroy means destroyCurrentAd finds no ad, so a still-valid
        // ad is neither destroyed nor put back into the cache here.
        currentAd = null
        destroy()
    }

    /**
     * Serves a cached native ad when it beats the bidder price; otherwise it starts one network
     * load per request id, or reports no fill if that id was already requested.
     */
    fun loadNativeAd(nativeCallback: PaidEventCallback, adUnitInfo: AdUnitInfo, requestUuid: String) {
        if (destroyed.get()) return
        try {
            // The cache lookup uses bidPrice as its floor and asks only for native ads.
            val cacheAd = AdCacheFinder.getAdFromCache(adUnitInfo, bidPrice, AdFormat.NativeFormat)
            // Without an explicit bid price, the bidder's expected price must be beaten by the cached ad
            var bidderBid = if (AdCache.config.g && adUnitInfo.bg && bidPrice == 0.0) {
                (AdCache.timeoutConfig.b.b.firstOrNull { it.a == adUnitInfo.b }?.g
                    ?: 0.0) * (1 - adUnitInfo.bh)
            } else {
                // With no bid price or a disabled flag, the threshold is 0.0. As an example, a
                // matched value of 2.0 with bh 0.25 gives 2.0 × 0.75 = 1.5.
                0.0
            }
            // The cached ad is used only when its eCpm is strictly above bidderBid; with bidderBid
            // 1.5, an ad at 1.4 or 1.5 falls through to a network load.
            if (cacheAd == null || !(bidderBid < cacheAd.crackleAd.eCpm)) {
                // A repeated request id never starts a second network load: if a result was
                // already returned nothing happens, otherwise the listener gets noFill.
                if (AdRequestTracker.isAdRequested(requestUuid)) {
                    if (AdReturnTracker.isAdReturned(requestUuid)) {
                        return
                    }
                    TaskExecutor.runOnMainThread {
                        adListener?.onAdFailedToLoad(AdErrors.noFill)
                    }
                    return
                }
                // FallbackLoadCallback receives this loader, the callback and the request id, and
                // notifyOnFail is true so failures reach the listener.
                SspLoadSequencer.loadAdWithDefaults(context, adUnitInfo, requestUuid, adListener, bidPrice, true, FallbackLoadCallback(this, nativeCallback, adUnitInfo, requestUuid))
            } else {
                // If this request was already answered, the cached ad stays in the cache and no
                // second result is delivered.
                if (AdReturnTracker.isAdReturned(requestUuid)) {
                    return
                }
                // Releases any previous ad before taking ownership of the new one.
                destroyCurrentAd()
                currentAd = cacheAd
                // Removing the ad from the shared cache keeps another loader from serving it too.
                AdCache.cachedAds.remove(cacheAd)
                // Only these ads are remembered in listeners, which lets destroyCurrentAd return
                // them to the cache while they are unexpired.
                if (cacheAd.adUnitInfo.au != 0 && cacheAd.adUnitInfo.au != 1 && cacheAd.cacheId.isNotEmpty()) {
                    AdCache.listeners.add(cacheAd)
                }
                FrequencyCapper.recordImpression(cacheAd.adUnitInfo.l, cacheAd.adUnitInfo.b)
                // Listener and callback run on the main thread; the reported eCpm is computed only
                // when config flag z is set and is 0.0 otherwise.
                TaskExecutor.runOnMainThread {
                    adListener?.onAdLoaded(
                        if (AdCache.config.z) SspSelector.computeEcpm(cacheAd, bidPrice) else 0.0
                    )
                    nativeCallback.invoke(cacheAd.ad as CrackleNativeAd)
                }
                // After a cache hit, the cache is refilled with a fresh request id taken from the
                // current time and the default callbacks.
                if (AdCache.shouldCacheAd(adUnitInfo)) {
                    SspLoadSequencer.loadAdWithDefaults(
                        context = context,
                        adUnitInfo = adUnitInfo,
                        adRequestId = System.currentTimeMillis().toString(),
                        listener = adListener,
                        minPrice = bidPrice
                    )
                }
            }
        } catch (th: Throwable) {
            // Any failure is reported and swallowed, so the listener is not told about it.
            ErrorReporter.reportError(th.stackTraceToString(), "LOAD_NATIVE_AD_EXCEPTION")
        }
    }

    /**
     * Follows the same path as loadNativeAd, but looks up a banner for the first size, loads all
     * sizes from the network, and the result may be native or a banner.
     */
    fun loadUnifiedAd(
        nativeCallback: PaidEventCallback,
        adViewCallback: PaidEventCallback,
        adUnitInfo: AdUnitInfo,
        requestUuid: String
    ) {
        // Returns when the loader is destroyed or has no sizes, so a native-only loader never
        // loads here.
        if (destroyed.get() || adSizes.isEmpty()) return
        try {
            val cacheAd = AdCacheFinder.getBannerAdFromCache(adUnitInfo, bidPrice, AdFormat.UnifiedBannerFormat(), adSizes[0])
            // Without an explicit bid price, the bidder's expected price must be beaten by the cached ad
            var bidderBid = if (AdCache.config.g && adUnitInfo.bg && bidPrice == 0.0) {
                (AdCache.timeoutConfig.b.b.find { it.a == adUnitInfo.b }?.g
                    ?: 0.0) * (1 - adUnitInfo.bh)
            } else {
                0.0
            }
            // The threshold rule matches loadNativeAd: the cached eCpm must exceed bidderBid.
            if (cacheAd == null || !(bidderBid < cacheAd.crackleAd.eCpm)) {
                if (AdRequestTracker.isAdRequested(requestUuid)) {
                    if (AdReturnTracker.isAdReturned(requestUuid)) {
                        return
                    }
                    TaskExecutor.runOnMainThread {
                        adListener?.onAdFailedToLoad(AdErrors.noFill)
                    }
                    return
                }
                // All configured sizes go to one load, and UnifiedLoadCallback gets both callbacks
                // for whichever kind of ad comes back.
                SspLoadSequencer.loadAdsForFormatsWithDefaults(
                    context = context,
                    adFormat = adSizes,
                    adUnitInfo = adUnitInfo,
                    adRequestId = requestUuid,
                    listener = adListener,
                    minPrice = bidPrice,
                    notifyOnFail = true,
                    onAdLoadCompleted = UnifiedLoadCallback(this, nativeCallback, adViewCallback, adUnitInfo, requestUuid)
                )
            } else {
                if (AdReturnTracker.isAdReturned(requestUuid)) {
                    return
                }
                // The steps that take ownership of the cached ad match loadNativeAd.
                destroyCurrentAd()
                currentAd = cacheAd
                AdCache.cachedAds.remove(cacheAd)
                if (cacheAd.adUnitInfo.au != 0 && cacheAd.adUnitInfo.au != 1 && cacheAd.cacheId.isNotEmpty()) {
                    AdCache.listeners.add(cacheAd)
                }
                FrequencyCapper.recordImpression(cacheAd.adUnitInfo.l, cacheAd.adUnitInfo.b)
                TaskExecutor.runOnMainThread {
                    adListener?.onAdLoaded(
                        if (AdCache.config.z) SspSelector.computeEcpm(cacheAd, bidPrice) else 0.0
                    )
                    // Native results go to the native callback; anything else is wrapped in a new
                    // CrackleAdView, which is kept in adView for later release.
                    val ad = cacheAd.ad
                    if (ad is CrackleNativeAd) {
                        nativeCallback.invoke(ad)
                    } else {
                        val view = CrackleAdView(context)
                        view.ad = cacheAd
                        view.addAdView(cacheAd)
                        adViewCallback.invoke(view)
                        adView = view
                    }
                }
                if (AdCache.shouldCacheAd(adUnitInfo)) {
                    // The cache is refilled for every configured size with a time-based request
                    // id.
                    SspLoadSequencer.loadAdsForFormatsWithDefaults(
                        context = context,
                        adFormat = adSizes,
                        adUnitInfo = adUnitInfo,
                        adRequestId = System.currentTimeMillis().toString(),
                        listener = adListener,
                        minPrice = bidPrice
                    )
                }
            }
        } catch (th: Throwable) {
            ErrorReporter.reportError(th.stackTraceToString(), "LOAD_UNIFIED_AD_EXCEPTION")
        }
    }

    /**
     * Either returns the current ad to the cache or destroys it, and always clears currentAd and
     * adView unless an exception is caught.
     */
    fun destroyCurrentAd() {
        try {
            val cacheAd = currentAd
            if (cacheAd != null) {
                if (cacheAd.adUnitInfo.au != 0 && cacheAd.adUnitInfo.au != 1 && cacheAd.cacheId.isNotEmpty() && cacheAd.expiryTime > System.currentTimeMillis()) {
                    // An unexpired ad that is still tracked goes back into the cache instead of being destroyed
                    val matchingAd = AdCache.listeners.find { it.cacheId == cacheAd.cacheId }
                    if (matchingAd != null) {
                        AdCache.listeners.remove(matchingAd)
                        // The ad taken from listeners goes back into the shared cache, so a later
                        // load can serve it again.
                        AdCache.cachedAds.add(matchingAd)
                        // Re-sorting with EcpmDescComparator is skipped when the cache holds a
                        // single ad.
                        if (AdCache.cachedAds.size > 1) {
                            AdCache.cachedAds.sortWith(EcpmDescComparator())
                        }
                        currentAd = null
                        adView = null
                        // This path clears adView without calling its destroyCurrentAd, because
                        // the ad is still being kept.
                        return
                    }
                }
                // Native ads are destroyed through the SSP registered under the ad's name, and
                // nothing happens if no such SSP exists; other ads are released through the stored
                // view.
                if (cacheAd.ad is CrackleNativeAd) {
                    AdCache.sspsByName[cacheAd.sspName]?.destroyNativeAd(cacheAd.ad as CrackleNativeAd)
                } else {
                    adView?.destroyCurrentAd()
                }
            }
            currentAd = null
            adView = null
        } catch (th: Throwable) {
            ErrorReporter.reportError(th.stackTraceToString(), "DESTROY_AD_LOADER_EXCEPTION")
        }
    }

    /**
     * Only the first call has any effect: it releases the current ad and resets bidPrice to 0.0.
     */
    @Keep
    fun destroy() {
        if (destroyed.getAndSet(true)) return
        destroyCurrentAd()
        bidPrice = 0.0
    }

    /**
     * Runs the version and floor checks, then resolves the unit config and hands it to the native
     * or unified path.
     */
    @Keep
    fun loadAd() {
        // Blocked Android versions get noFill on the main thread without a request.
        if (AndroidVersionGate.isAndroidVersionBlocked()) {
            TaskExecutor.runOnMainThread {
                adListener?.onAdFailedToLoad(AdErrors.noFill)
            }
            return
        }
        if (destroyed.get()) return
        // The registry check uses the unified banner format key even for native-only loaders, with
        // bidPrice as the rate.
        if (MediationRateRegistry.hasMediationRate(AdFormat.UnifiedBannerFormat().a, bidPrice)) {
            TaskExecutor.runOnMainThread {
                adListener?.onAdFailedToLoad(AdErrors.noFill)
            }
            return
        }
        try {
            // The Builder refuses to build without a native callback, so this check matters only
            // for loaders created directly.
            if (nativeCallback != null) {
                val adUnitInfo: AdUnitInfo
                if (adViewCallback != null) {
                    // adViewCallback is set only through forCrackleAdView, which rejects empty
                    // sizes, so index 0 exists in that case.
                    val adFormatForInvoke = adSizes[0]
                    adUnitInfo = AdCache.getConfig(adFormatForInvoke, adUnitId)
                    AdLoaderInvokeTask(this, nativeCallback, adViewCallback).invoke(adUnitInfo)
                    // The request is counted after the invoke task runs, keyed by the unit's b
                    // value.
                    AdStatsTracker.trackRequest(adUnitInfo.b)
                } else {
                    val adFormatForInvoke = AdFormat.NativeFormat
                    adUnitInfo = AdCache.getConfig(adFormatForInvoke, adUnitId)
                    DefaultLoadCallback(this, nativeCallback).invoke(adUnitInfo)
                    AdStatsTracker.trackRequest(adUnitInfo.b)
                }
            }
        } catch (th: Throwable) {
            ErrorReporter.reportError(th.stackTraceToString(), "LOAD_AD_LOADER_EXCEPTION")
        }
    }

    /**
     * Stores the price plus 0.01, so a bid of 1.25 becomes a floor of 1.26.
     */
    @Keep
    fun sendBidPrice(bidPrice: Double) {
        this.bidPrice = bidPrice + 0.01
    }

    /**
     * Reports the win with the current bidPrice and ad, using the same format fallback as the loss
     * notice.
     */
    @Keep
    fun sendWinNotice() {
        AdNoticeRecorder.recordWin(if (adSizes.isEmpty()) AdFormat.NativeFormat else adSizes[0], adUnitId, bidPrice, currentAd)
    }

    /**
     * Registers the floor under the unified banner format key and stores it as bidPrice without
     * the 0.01 step; loadAd later checks the same registry with this value.
     */
    @Keep
    fun sfp(floorPrice: Double) {
        MediationRateRegistry.addMediationRate(AdFormat.UnifiedBannerFormat().a, floorPrice)
        bidPrice = floorPrice
    }

    /**
     * Collects callbacks, sizes and a listener, then creates the loader.
     */
    class Builder @Keep constructor(
        private val context: Context,
        private val adUnitId: String
    ) {
        private var nativeCallback: PaidEventCallback? = null
        private var adViewCallback: PaidEventCallback? = null
        private var adListener: CrackleAdViewAdListener? = null
        private val adSizes = ArrayList<AdFormat>()

        /**
         * Creates a builder whose ad unit id is the empty string.
         */
        @Keep
        constructor(context: Context) : this(context, "")

        @Keep
        fun build(): CrackleAdLoader {
            // The SDK is initialized before validation, so it runs even when build then throws.
            CrackleSdk.initialize(context) {}
            // The native callback is required even for banner-only use.
            if (nativeCallback == null) {
                throw IllegalArgumentException(context.resources.getString(R.string.native_ad_error_txt))
            }
            return CrackleAdLoader(context, adSizes, adUnitId, nativeCallback, adViewCallback, adListener)
        }

        @Keep
        fun forCrackleAdView(callback: PaidEventCallback, vararg adSizes: AdSize): Builder {
            if (adSizes.isEmpty()) {
                throw IllegalArgumentException(context.resources.getString(R.string.banner_ad_size_txt))
            }
            adViewCallback = callback
            // Gives the order the comparator uses for leaderboard, adaptive and custom formats.
            val networkOrder = listOf(
                AdFormat.LeU.a,
                AdFormat.AU(0, "").a,
                AdFormat.CU(0, 0).a
            )
            // The sorted order matters: unified loads use adSizes[0]. A second call replaces the
            // earlier sizes and the callback.
            this.adSizes.clear()
            this.adSizes.addAll(adSizes.map { size ->
                when (size) {
                    AdSize.BANNER -> AdFormat.UnifiedBannerFormat()
                    is AdSize.BANNER.CollapsibleBanner -> AdFormat.UnifiedBannerFormat(size.position)
                    AdSize.LARGE -> AdFormat.LU()
                    is AdSize.LARGE.CollapsibleLargeBanner -> AdFormat.LU(size.position)
                    AdSize.RECTANGLE -> AdFormat.RU
                    AdSize.LEADERBOARD -> AdFormat.LeU
                    is AdSize.InlineAdaptive -> AdFormat.AB(size.width, "inline")
                    is AdSize.AnchoredAdaptive -> AdFormat.AB(size.width, "anchored")
                    is AdSize.AnchoredAdaptive.CollapsibleAdaptive -> AdFormat.AB(size.width, size.position)
                    is AdSize.CUSTOM -> when {
                        // Custom sizes that match standard dimensions become the standard formats,
                        // so 320x100 becomes LU; other sizes, such as 250x250, become CU(250,
                        // 250).
                        size.width == 320 && size.height == 50 -> AdFormat.UnifiedBannerFormat()
                        size.width == 320 && (size.height == 90 || size.height == 100) -> AdFormat.LU()
                        size.width == 300 && size.height == 250 -> AdFormat.RU
                        size.width == 728 && size.height == 90 -> AdFormat.LeU
                        else -> AdFormat.CU(size.width, size.height)
                    }
                }
            }.sortedWith(NetworkOrderComparator(networkOrder)))
            return this
        }

        @Keep
        fun forNativeAd(callback: PaidEventCallback): Builder {
            nativeCallback = callback
            return this
        }

        /**
         * Sets the listener that receives load results and noFill errors; without one, those
         * events are dropped.
         */
        @Keep
        fun withCrackleListener(crackleAdViewAdListener: CrackleAdViewAdListener): Builder {
            adListener = crackleAdViewAdListener
            return this
        }
    }
}
