/*
 * Wraps a mediated banner ad for a host app, which drives it through @Keep methods: set the unit
 * and sizes, set a listener, load, fetch the view, refresh, send win or loss notices, and destroy.
 * setAdSizes must run before loadAd, because adFormats[0] is the primary format for every later
 * cache lookup and notice. loadAd passes several gates and then hands off to requestAd, which
 * either serves a cached ad or starts AdAdWaterfallLoader with a retry callback. A ready ad
 * reaches onAdReady, which swaps currentAd and notifies the listener. getView then hands back the
 * ad's ViewGroup, and releaseCurrentAd either returns the previous ad to AdCache or destroys it
 * through its SSP.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.annotation.Keep

import ad.loader.NetworkOrderComparator
import ads.cache.EcpmDescComparator
import ad.loader.AdWaterfallLoader
import ad.loader.EmptyCallback

import ads.cache.ActivityAdViewRegistry
import ads.cache.AdAttribution
import ads.cache.AdCache
import ads.cache.AdCacheFinder
import ads.cache.AdNoticeRecorder
import ads.cache.AdRequestTracker
import ads.cache.AdReturnTracker
import ads.cache.AdStatsTracker
import ads.cache.AndroidVersionGate
import ads.cache.CacheAd
import ads.cache.ErrorReporter
import ads.cache.FrequencyCapper
import ads.cache.MediationRateRegistry
import ads.cache.SspSelector

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import tech.jalvalor.core_sdk.AdSize
import tech.jalvalor.core_sdk.BidLossReason
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.R
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

/**
 * The instance owns one current ad plus its container view. The companion functions mutate this
 * private state directly, so they act as part of the instance.
 */
class CrackleMediationAdView @Keep constructor(private val context: Context) {

    /**
     * Sorted by setAdSizes so that index 0 is the primary format; most paths return early while it
     * is empty, and destroyInternal clears it.
     */
    internal val adFormats = CopyOnWriteArrayList<AdFormat>()
    private var adUnitId: String = ""
    private var listener: CrackleAdViewAdListener? = null
    private var adContainer: ViewGroup? = null

    /**
     * Set by sendBidPrice or sfp and fed into the cache lookup, the waterfall and the eCPM
     * reported on load; destroyInternal resets it to 0.0.
     */
    private var bidPrice = 0.0
    private var refreshFuture: ScheduledFuture<*>? = null
    private var currentAd: CacheAd? = null
    /**
     * onAdReady flips this to false, so only the first ready ad triggers onAdLoaded, except when
     * CrackleAdManager.tag is empty; the waterfall loader also receives it.
     */
    private val firstLoad = AtomicBoolean(true)
    /**
     * One-way flag: once set by destroyInternal, loadAd and requestAd return immediately.
     */
    private val isAdDestroyed = AtomicBoolean(false)

    @Keep
    fun destroy() {
        // Teardown removes views, so it is posted to the main thread.
        TaskExecutor.runOnMainThread {
            destroyInternal(this)
        }
    }

    @Keep
    fun sendWinNotice() {
        AdNoticeRecorder.recordWin(
            adFormats[0],
            adUnitId,
            bidPrice,
            currentAd
        )
    }

    @Keep
    fun sendLossNotice(): Unit = sendLossNotice(BidLossReason.LostToHigherBid, 0.0)

    @Keep
    fun sendLossNotice(winBidPrice: Double): Unit = sendLossNotice(BidLossReason.LostToHigherBid, winBidPrice)

    @Keep
    fun sendLossNotice(bidLossReason: BidLossReason): Unit = sendLossNotice(bidLossReason, 0.0)

    @Keep
    fun sendLossNotice(bidLossReason: BidLossReason, winBidPrice: Double) {
        // This is true when there is no current ad or its expiry has passed, and such an ad is
        // released. An unexpired ad is kept so that recordLoss receives it.
        if (currentAd?.expiryTime?.let { it <= System.currentTimeMillis() } != false) {
            releaseCurrentAd()
            currentAd = null
        }

        // With no formats there is nothing to report, so neither a loss notice nor a destroy
        // happens.
        if (adFormats.isEmpty()) return

        AdNoticeRecorder.recordLoss(
            adFormats[0],
            adUnitId,
            winBidPrice,
            currentAd
        )
        currentAd = null

        // A lost bid ends this view's life; destroy is idempotent through isAdDestroyed.
        destroy()
    }

    @Keep
    fun getView(): View {
        return try {
            // Only an ad payload that is a List whose first element is a ViewGroup yields a view;
            // any other shape gives null.
            val g = currentAd?.ad?.let { it as? List<*> }?.firstOrNull() as? ViewGroup
            if (g != null) {
                (g.parent as? ViewGroup)?.removeView(g)

                // Attribution is added only when AdCache.config.a is set and the ad's SSP has
                // attribution enabled.
                if (AdCache.config.a && AdCache.sspsByName[currentAd?.ssp ?: ""]?.isAdAttributionEnabled == true) {
                    val ssp = currentAd?.ssp ?: ""
                    AdAttribution.addAdAttribution(context, g, ssp)
                }
            } else run {
                val err = "Returned empty view in mediation. " +
                        "ad = ${currentAd?.toString()}, " +
                        "ad?.ad = ${currentAd?.ad?.toString()}, " +
                        "ad?.ssp = ${currentAd?.ssp}, " +
                        "ad?.ad as? List<*> = ${currentAd?.ad as? List<*>}, " +
                        "firstOrNull() = ${(currentAd?.ad as? List<*>)?.firstOrNull()}, " +
                        "firstOrNull() is ViewGroup = ${(currentAd?.ad as? List<*>)?.firstOrNull() is ViewGroup}, " +
                        "isAdDestroyed = $isAdDestroyed, "
                ErrorReporter.reportError(err, "GET_VIEW_EXCEPTION")
            }

            // The caller always receives a View, falling back to an empty FrameLayout. adContainer
            // records what was returned so releaseCurrentAd can detach and clear it later.
            val v = g ?: FrameLayout(context)
            adContainer = v
            v
        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "ADD_AD_VIEW_EXCEPTION")
            FrameLayout(context)
        }
    }

    /**
     * Takes one of two paths: hand a still-valid ad back to the cache for reuse, or detach and
     * destroy it through its SSP.
     */
    private fun releaseCurrentAd() {
        try {
            currentAd?.let { cacheAd ->
                if (cacheAd.adUnitInfo.au != 0 &&
                    cacheAd.adUnitInfo.au != 1 &&
                    cacheAd.adRequestId.isNotEmpty() &&
                    cacheAd.expiryTime > System.currentTimeMillis()
                ) {
                    // This applies when au is neither 0 nor 1, the request id is non-empty and the
                    // ad has not expired. The matching entry moves from AdCache.listeners into
                    // cachedAds and the method returns early, skipping destroyBannerAd so the ad
                    // stays servable.
                    AdCache.listeners.firstOrNull {
                        it.adRequestId == cacheAd.adRequestId
                    }?.let { cachedAd ->
                        AdCache.listeners.remove(cachedAd)
                        AdCache.cachedAds.add(cachedAd)

                        // Keeps cachedAds ordered by eCPM from highest to lowest for later cache
                        // lookups; a single entry needs no sort.
                        if (AdCache.cachedAds.size > 1) {
                            AdCache.cachedAds.sortWith(EcpmDescComparator())
                        }

                        currentAd = null
                        adContainer = null
                        return
                    }
                }

                // Destroy path: the container is detached and emptied, and the SSP destroys the
                // last element of the payload list.
                val ssp = AdCache.sspsByName[cacheAd.ssp]
                (adContainer?.parent as? ViewGroup)?.removeView(adContainer)
                adContainer?.removeAllViews()
                (cacheAd.ad as? List<*>)?.lastOrNull()?.let { ad ->
                    ssp?.destroyBannerAd(ad)
                    adContainer?.let { AdAttribution.removeAdAttribution(it) }
                }

                adContainer = null
            }

            // currentAd ends up null on every path; errors are reported, not thrown.
            currentAd = null
        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "DESTROY_AD_VIEW_EXCEPTION")
        }
    }

    @Keep
    fun pauseAutoRefresh() {
        try {
            // cancel(false) lets a reload that is already running finish.
            refreshFuture?.cancel(false)
        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "PAUSE_REFRESH_AD_EXCEPTION")
        }
    }

    @Keep
    fun startAutoRefresh() {
        try {
            // No timer is set without a format or while ActivityAdViewRegistry.isTracked reports
            // this view.
            if (adFormats.isEmpty() || ActivityAdViewRegistry.isTracked(this)) return

            val adUnitInfo = AdCache.findAdUnitInfo(adFormats[0], adUnitId)
            // A k of 0 disables refresh; otherwise the delay is k seconds, for example k = 30
            // gives 30000 ms.
            if (adUnitInfo.k == 0) return

            // Cancels any pending reload so that at most one is scheduled.
            pauseAutoRefresh()

            // This is a one-shot task; reloadAd calls startAutoRefresh again, which chains the
            // refreshes. The chain stops once destroy clears adFormats.
            refreshFuture = TaskExecutor.scheduler.schedule({ reloadAd(this) }, adUnitInfo.k * 1000L, TimeUnit.MILLISECONDS)
        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "AD_VIEW_REFRESH_AD_EXCEPTION")
        }
    }

    @Keep
    fun loadAd() {
        // Initialization is requested on every load; the load below does not wait for the
        // callback.
        CrackleSdk.initialize(context = context) {
            onSdkInitialized()
        }

        // On blocked Android versions the listener gets a no-fill on the main thread and nothing
        // is requested.
        if (AndroidVersionGate.isAndroidVersionBlocked()) {
            TaskExecutor.runOnMainThread {
                notifyNoFill(this)
            }
            return
        }

        if (isAdDestroyed.get()) {
            return
        }

        // If MediationRateRegistry already holds a rate for this format and price, the load fails
        // at once with noFill.
        if (MediationRateRegistry.hasMediationRate(AdFormat.B().a, bidPrice)) {
            listener?.onAdFailedToLoad(AdErrors.noFill)
            return
        }

        // Throws IllegalArgumentException, using a resource string as the message, when setAdSizes
        // was never called. This check comes after the gates above.
        require(adFormats.isNotEmpty()) { context.resources.getString(R.string.banner_ad_size_txt) }

        ActivityAdViewRegistry.addView(this)
        val adUnitInfo = AdCache.findAdUnitInfo(adFormats[0], adUnitId)

        // The request id is the current time in milliseconds as a string; requestAd and its retry
        // callback reuse it.
        requestAd(System.currentTimeMillis().toString(), adUnitInfo)
        AdStatsTracker.trackLaunchTime(adUnitInfo.b)
    }

    @Keep
    fun sendBidPrice(bidPrice: Double) {
        // The stored price sits one cent above the given bid, for example 1.50 becomes 1.51.
        this.bidPrice = bidPrice + 0.01
    }

    @Keep
    fun sfp(floorPrice: Double) {
        MediationRateRegistry.addMediationRate(AdFormat.B().a, floorPrice)
        // The floor is both registered for the banner format and used directly as the bid price.
        bidPrice = floorPrice
    }

    @Keep
    fun setAdUnit(adUnitId: String) {
        this.adUnitId = adUnitId
    }

    @Keep
    fun setAdSizes(vararg adSizes: AdSize) {
        // Priority order for AdFormatComparator. After sorting, adFormats[0] is the primary format
        // used everywhere else. A second call replaces the earlier sizes.
        val order: List<String> = listOf(
            AdFormat.LeB.a,
            AdFormat.AB(0, "").a,
            AdFormat.CB(0, 0).a,
        )

        adFormats.clear()
        // Each AdSize maps to exactly one AdFormat. The result is sorted by the priority list
        // above before it replaces the old contents.
        adFormats.addAll(adSizes.map {
            when (it) {
                AdSize.BANNER -> {
                    AdFormat.B()
                }

                is AdSize.BANNER.CollapsibleBanner -> {
                    AdFormat.B(it.position)
                }

                AdSize.LARGE -> {
                    AdFormat.LB()
                }

                is AdSize.LARGE.CollapsibleLargeBanner -> {
                    AdFormat.LB(it.position)
                }

                AdSize.RECTANGLE -> {
                    AdFormat.RB
                }

                AdSize.LEADERBOARD -> {
                    AdFormat.LeB
                }

                is AdSize.InlineAdaptive -> {
                    AdFormat.AB(it.width, "inline")
                }

                is AdSize.AnchoredAdaptive -> {
                    AdFormat.AB(it.width, "anchored")
                }

                is AdSize.AnchoredAdaptive.CollapsibleAdaptive -> {
                    AdFormat.AB(it.width, it.position)
                }

                is AdSize.CUSTOM -> when {
                    // Custom sizes with standard dimensions collapse to the standard formats. For
                    // example, 320x100 becomes LB and 300x250 becomes RB, while 468x60 becomes
                    // CB(468, 60).
                    it.width == 320 && it.height == 50 -> {
                        AdFormat.B()
                    }

                    it.width == 320 && (it.height == 90 || it.height == 100) -> {
                        AdFormat.LB()
                    }

                    it.width == 300 && it.height == 250 -> {
                        AdFormat.RB
                    }

                    it.width == 728 && it.height == 90 -> {
                        AdFormat.LeB
                    }

                    else -> AdFormat.CB(it.width, it.height)
                }
            }
        }.sortedWith(NetworkOrderComparator(order)))
    }

    @Keep
    fun setListener(crackleAdViewAdListener: CrackleAdViewAdListener) {
        listener = crackleAdViewAdListener
    }

    /**
     * Serves a cached ad when it beats the threshold; otherwise it loads through the waterfall.
     * The loader can call back into this method with the same id.
     */
    private fun requestAd(adRequestId: String, adUnitInfo: AdUnitInfo) {
        if (isAdDestroyed.get() || adFormats.isEmpty()) return

        try {
            // Takes a snapshot of the price for the cache lookup.
            val finalBidPrice = bidPrice

            val foundAd = AdCacheFinder.getBannerAdFromCache(
                adUnitInfo,
                finalBidPrice,
                AdFormat.B(),
                adFormats[0]
            )

            // A threshold applies only when config.g and bg are set and no bid price exists. For
            // example, a matching timeout entry with g = 2.0 and bh = 0.25 gives 2.0 × 0.75 = 1.5.
            val bidderPrice =
                if (AdCache.config.g && adUnitInfo.bg && bidPrice == 0.0) {
                    AdCache.timeoutConfig.b.find {
                        it.a == adUnitInfo.b
                    }?.g?.times(1 - adUnitInfo.bh) ?: 0.0
                } else {
                    0.0
                }

            // A cached ad is served only when its eCPM beats the threshold: with a threshold of
            // 1.5, an eCPM of 1.8 is served, but 1.2 goes to the waterfall.
            if (foundAd != null && bidderPrice < foundAd.crackleAd.eCpm) {
                // If markAdReturned reports true for this id, nothing more is delivered for it.
                if (AdReturnTracker.markAdReturned(adRequestId)) {
                    return
                }

                TaskExecutor.runOnMainThread {
                    onAdReady(this, foundAd)
                }

                // After serving from the cache, it may refill the cache in the background under a
                // fresh request id.
                if (AdCache.shouldCacheAd(adUnitInfo)) {
                    AdWaterfallLoader.loadAds(
                        context,
                        adFormats.toList(),
                        adUnitInfo,
                        System.currentTimeMillis().toString(),
                        listener,
                        bidPrice
                    )
                }
            } else {
                // This is the re-entry case: once the id is recorded as requested and the cache
                // still has nothing good enough, the request ends with a single noFill.
                if (AdRequestTracker.isAdRequested(adRequestId)) {
                    if (AdReturnTracker.markAdReturned(adRequestId)) {
                        return
                    }

                    listener?.onAdFailedToLoad(AdErrors.noFill)

                    return
                }

                // The retry lambda re-runs this method with the same id and unit, which leads to
                // the branches above.
                AdWaterfallLoader.loadAds(
                    context,
                    adFormats.toList(),
                    adUnitInfo,
                    adRequestId,
                    listener,
                    bidPrice,
                    true,
                    firstLoad,
                    { this.requestAd(adRequestId, adUnitInfo) },
                    EmptyCallback
                )
            }
        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "LOAD_AD_VIEW_EXCEPTION")
        }
    }

    companion object {
        internal val adLoader = AdWaterfallLoader()
        internal val initialized = AtomicBoolean(false)

        fun notifyNoFill(adView: CrackleMediationAdView) {
            adView.listener?.onAdFailedToLoad(AdErrors.noFill)
        }

        /**
         * The order matters: the old ad is released before the new one is stored, and the new ad
         * is removed from cachedAds so it is not served twice.
         */
        fun onAdReady(adView: CrackleMediationAdView, ad: CacheAd) {
            adView.releaseCurrentAd()
            adView.currentAd = ad
            AdCache.cachedAds.remove(ad)

            // Such ads are tracked in listeners so that releaseCurrentAd can later find them by
            // request id and return them to the cache.
            if (ad.adUnitInfo.au != 0 && ad.adUnitInfo.au != 1) {
                if (ad.adRequestId.isNotEmpty()) {
                    AdCache.listeners.add(ad)
                }
            }

            if (adView.adFormats.isNotEmpty()) {
                FrequencyCapper.recordImpression(ad.adUnitInfo.l, ad.adUnitInfo.b)
            }

            // The loaded value is the computed eCPM when config.z is set, else 0.0.
            if (adView.firstLoad.getAndSet(false) || CrackleAdManager.tag.isEmpty()) {
                adView.listener?.onAdLoaded(
                    if (AdCache.config.z) {
                        SspSelector.computeEcpm(ad, adView.bidPrice)
                    } else {
                        0.0
                    }
                )
            }
        }

        fun destroyInternal(adView: CrackleMediationAdView) {
            // getAndSet makes teardown run at most once. Refresh is cancelled and the registry
            // entry removed before the ad is released.
            if (!adView.isAdDestroyed.getAndSet(true)) {
                adView.pauseAutoRefresh()
                ActivityAdViewRegistry.removeView(adView)
                adView.releaseCurrentAd()

                adView.listener = null
                adView.refreshFuture = null
                adView.adFormats.clear()
                adView.adUnitId = ""
                adView.bidPrice = 0.0
            }
        }

        /**
         * Reloads and then reschedules; after destroy, both calls return early.
         */
        fun reloadAd(adView: CrackleMediationAdView) {
            // Load new ad
            adView.loadAd()

            // Setting up refresh timer for view
            adView.startAutoRefresh()
        }

        val sdkInitialized = AtomicBoolean(false)

        fun onSdkInitialized() {
        }
    }
}
