package tech.jalvalor.core_sdk.ads

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.annotation.Keep

import ad.loader.AdLoadCallback
import ad.loader.AdRequestDefaults
import ad.loader.AdViewLoader
import ad.loader.NetworkOrderComparator
import ads.cache.EcpmDescComparator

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
 * CrackleAdView — banner ad view.
 *   INIT               → initSdk()
 *   LISTENER           → pass anything implementing CrackleAdViewAdListener to setListener(...)
 *   LOAD AD            → loadAd() → requestAd(...) → cache hit → showCachedAd() / network → AdRequestLoader
 *   DISPLAY            → showCachedAd() → addAdView()
 *   SEND LOSS          → sendLossNotice(...) sends the notice, then destroys the view
 *   CLEANUP            → destroy()
 */
class CrackleAdView : FrameLayout {
    // Set via setListener(...)
    private var listener: CrackleAdViewAdListener? = null
    private var refreshTask: ScheduledFuture<*>? = null    // auto-refresh scheduler handle
    private var currentAd: CacheAd? = null                 // ad currently on screen (null none)
    internal var ad: CacheAd?
        get() = currentAd
        set(value) {
            currentAd = value
        }

    private var bidPrice: Double = 0.0                     // set via sfp(...) or sendBidPrice(...)
    internal val adFormats = CopyOnWriteArrayList<AdFormat>() // sizes set via setAdSizes(...)
    internal var adUnitId: String = ""                     // set via setAdUnit(...)
    /**
     * This same flag object is handed to the loader on network loads.
     */
    private val firstLoad = AtomicBoolean(true)        // true until the first fill is shown
    private val destroyed = AtomicBoolean(false)            // true once destroy() has run

    // INIT
    @Keep
    constructor(context: Context) : super(context) {
        initSdk()
    }

    @Keep
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initSdk()
    }

    @Keep
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initSdk()
    }

    fun initSdk() {
        // Runs on every construction, with an empty completion callback.
        CrackleSdk.initialize(context) {}
    }

    // ─────────────────────────────────────────────────────────────────────────
    // LOAD AD — public @Keep: loadAd()
    //   1. AndroidVersionGate / destroyed / MediationRateRegistry checks
    //   2. ActivityAdViewRegistry.addView(this) + AdStatsTracker.trackLaunchTime(...)
    //   3. requestAd(...) → cache hit → showCachedAd / network → AdRequestLoader
    // ─────────────────────────────────────────────────────────────────────────
    @Keep
    fun loadAd() {
        // GATE 1 — Android version blocked.  IF BLOCKED: notify NO_FILL.
        if (AndroidVersionGate.isAndroidVersionBlocked()) {
            // Listener callbacks are always delivered on the main thread.
            TaskExecutor.runOnMainThread {
                listener?.onAdFailedToLoad(AdErrors.noFill)
            }
            // Blocked loads return before the view is registered or stats are tracked.
            return
        }

        // GATE 2 — view alive.  IF DESTROYED: silently ignore (no listener call).
        if (destroyed.get()) return

        // GATE 3 — mediation-rate check.  IF IT HITS: notify NO_FILL.
        if (MediationRateRegistry.hasMediationRate(
                AdFormat.B().a, bidPrice
            )
        ) {
            TaskExecutor.runOnMainThread {
                listener?.onAdFailedToLoad(AdErrors.noFill)
            }
            return
        }

        // Setup check (throws if no sizes were set).
        require(adFormats.isNotEmpty()) { context.resources.getString(R.string.banner_ad_size_txt) }

        // Register self in the activity registry.
        ActivityAdViewRegistry.addView(this)

        // Resolve the ad unit info for the first size and the ad unit id.
        val adUnitInfo = AdCache.findAdUnitInfo(adFormats[0], adUnitId)

        // Fresh per-load request id + kick off the load.
        val adRequestId = System.currentTimeMillis().toString()
        requestAd(adRequestId, adUnitInfo)

        // Stats: track the launch time for this ad unit.
        AdStatsTracker.trackLaunchTime(adUnitInfo.b)
    }

    fun requestAd(
        adRequestId: String,
        adUnitInfo: AdUnitInfo
    ) {
        // Nothing to load once destroyed or without sizes.
        if (destroyed.get() || adFormats.isEmpty()) return

        try {
            // Try the existing render ad cache first.
            val tempAd = AdCacheFinder.getBannerAdFromCache(
                adUnitInfo, bidPrice, AdFormat.B(), adFormats[0]
            )
            // Threshold a cached ad must beat. It applies only when config.g and adUnitInfo.bg are
            // set and no bid price or floor was given; it is the g of the bidder matching
            // adUnitInfo.b, scaled by (1 - bh). With g = 2.0 and bh = 0.25 it is 1.5.
            val maxRefreshEcpm = if (AdCache.config.g && adUnitInfo.bg && bidPrice == 0.0) {
                AdCache.timeoutConfig.b.bidders.firstOrNull { it.a == adUnitInfo.b }?.g
                    ?.times(1 - adUnitInfo.bh)
            } else null
            // A null threshold counts as 0.0, so the cached ad needs an eCpm strictly above 0.0 in
            // that case, or strictly above the threshold, e.g. above 1.5.
            if (tempAd != null && (maxRefreshEcpm ?: 0.0) < tempAd.crackleAd.eCpm) {
                // IF REQUEST ALREADY RETURNED: stop (single-result contract).
                if (AdReturnTracker.markAdReturned(adRequestId)) return
                TaskExecutor.runOnMainThread {
                    // Showing touches views, so it is posted to the main thread; this method
                    // itself may run on any thread.
                    showCachedAd(tempAd)
                }
                // Cache enabled → top up the cache in background.
                if (AdCache.shouldCacheAd(adUnitInfo)) {
                    // The top-up gets a fresh id, separate from adRequestId, which has just been
                    // marked returned. It passes no AdLoadCallback.
                    AdViewLoader.loadAd(
                        context,
                        adFormats.toList(),
                        adUnitInfo,
                        System.currentTimeMillis().toString(),
                        listener,
                        bidPrice
                    )
                }
            } else {
                // IF REQUEST ALREADY KNOWN (cache pass missed): notify NO_FILL once.
                if (AdRequestTracker.isAdRequested(adRequestId)) {
                    // Same single-result rule as the cache path: NO_FILL is sent only if this id
                    // was not already returned.
                    if (AdReturnTracker.markAdReturned(adRequestId)) return
                    TaskExecutor.runOnMainThread {
                        listener?.onAdFailedToLoad(AdErrors.noFill)
                    }
                    return
                }

                // Otherwise fire the full network load; results arrive via the AdLoadCallback.
                val loaderAdId = adRequestId
                // firstLoad is passed as the same AtomicBoolean, so the loader and showCachedAd
                // read and clear one shared flag.
                AdViewLoader.loadAd(
                    context,
                    adFormats.toList(),
                    adUnitInfo,
                    loaderAdId,
                    listener,
                    bidPrice,
                    true,
                    firstLoad,
                    AdLoadCallback(this, adUnitInfo, adRequestId),
                    AdRequestDefaults.AD_VIEW
                )
            }
        } catch (e: Throwable) {
            // Never let an ad-request fault crash the host app.
            ErrorReporter.reportErrorWithDefaults(
                stackTraceToString = e.stackTraceToString(),
                errorType = "LOAD_AD_VIEW_EXCEPTION"
            )
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // DISPLAY — showCachedAd. Establish the new current ad, recycle the previous.
    // ─────────────────────────────────────────────────────────────────────────
    private fun showCachedAd(tempAd: CacheAd) {
        // Recycle whatever was on screen.
        destroyCurrentAd()
        // destroyCurrentAd runs first, so the previous ad has already gone back to the cache or
        // been destroyed before this ad takes its place.
        currentAd = tempAd

        // Take the ad out of the cached pool.
        AdCache.cachedAds.remove(tempAd)
        // Track the shown ad unless its adapter type is 0 or 1 or it has no request id.
        if (tempAd.adUnitInfo.au != 0 &&
            tempAd.adUnitInfo.au != 1 &&
            tempAd.adRequestId.isNotEmpty()
        ) {
            // Same test as in destroyCurrentAd; only ads added here can be handed back to the
            // cache when replaced.
            AdCache.listeners.add(tempAd)
        }

        // Record the frequency-capper impression for this ad-unit.
        FrequencyCapper.recordImpression(tempAd.adUnitInfo.l, tempAd.adUnitInfo.b)

        addAdView(tempAd)

        // First successful show (or empty manager value): notify via LISTENER onAdLoaded(ecpm).
        if (firstLoad.getAndSet(false) || CrackleAdManager.b
                .isEmpty()
        ) {
            // onAdLoaded fires only on the first show or while CrackleAdManager.b is empty; other
            // refreshes swap the ad without a callback.
            listener?.onAdLoaded(
                if (AdCache.config.z) {
                    // The eCpm is reported only when config.z is set; otherwise the listener gets
                    // 0.0.
                    SspSelector.computeEcpm(tempAd, bidPrice)
                } else 0.0
            )
        }
    }

    fun addAdView(tempAd: CacheAd) {
        try {
            removeAllViews()

            // The render object is a list; its first element is the ad's view.
            val renderedView = (tempAd.ad as? List<*>)?.firstOrNull() as? ViewGroup
            // The first list element is the displayed view; destroyCurrentAd passes the last
            // element to the SSP.
            val adView: View = if (renderedView != null) {
                // Detach from any previous parent — a single View cannot have two parents.
                (renderedView.parent as? ViewGroup)?.removeView(renderedView)
                // Attach AD ATTRIBUTION if the SSP enabled it.
                if (AdCache.config.a) {
                    val ssp = AdCache.sspsByName[tempAd.ssp]
                    if (ssp?.isAdAttributionEnabled == true) {
                        AdAttribution.addAdAttribution(context, this, tempAd.ssp)
                    }
                }

                // Center the ad inside this FrameLayout.
                renderedView.layoutParams = ((renderedView.layoutParams as? FrameLayout.LayoutParams)
                    ?: renderedView.layoutParams?.let { FrameLayout.LayoutParams(it) }
                    ?: FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                    ))
                    .also { it.gravity = Gravity.CENTER }
                renderedView
            } else {
                // From showCachedAd, currentAd is tempAd here, so this reports the ad that was
                // passed in.
                ErrorReporter.reportErrorWithDefaults(
                    stackTraceToString = "Returned empty view ad = ${currentAd.toString()}, ad?.ad = ${currentAd?.ad.toString()}, ad?.ssp = ${currentAd?.ssp}, ad?.ad as? List<*> = ${currentAd?.ad as? List<*>}, firstOrNull() = ${(currentAd?.ad as? List<*>)?.firstOrNull()}, firstOrNull() is ViewGroup = ${((currentAd?.ad as? List<*>)?.firstOrNull()) is ViewGroup}, " +
                            "isAdDestroyed = $destroyed, ",
                    errorType = "GET_VIEW_EXCEPTION"
                )
                // An empty FrameLayout is added so the old content, removed above, is not left
                // showing.
                FrameLayout(context)
            }

            addView(adView)
        } catch (e: Throwable) {
            // Never let a render fault crash the host app.
            ErrorReporter.reportErrorWithDefaults(
                stackTraceToString = e.stackTraceToString(),
                errorType = "ADD_AD_VIEW_EXCEPTION"
            )
        }
    }

    // Releases the ad on screen: a still valid tracked ad goes back to the cache,
    // otherwise its banner is destroyed at the SSP.
    fun destroyCurrentAd() {
        try {
            val current = currentAd
            if (current != null) {
                // Only a tracked ad that has not expired can be reused; everything else is
                // destroyed at the SSP below.
                if (current.adUnitInfo.au != 0 &&
                    current.adUnitInfo.au != 1 &&
                    current.adRequestId.isNotEmpty() &&
                    current.expiryTime > System.currentTimeMillis()
                ) {
                    val trackedAd = AdCache.listeners.firstOrNull { it.adRequestId == current.adRequestId }
                    if (trackedAd != null) {
                        AdCache.listeners.remove(trackedAd)
                        val cachedAds = AdCache.cachedAds
                        cachedAds.add(trackedAd)
                        // Keeps the cached pool ordered by AdFormatComparator; one element needs
                        // no sort.
                        if (cachedAds.size > 1) {
                            cachedAds.sortWith(EcpmDescComparator())
                        }
                        // The early return skips the SSP destroy because this ad is back in the
                        // pool for reuse.
                        currentAd = null
                        removeAllViews()
                        return
                    }
                }
                val ssp = AdCache.sspsByName[current.ssp]
                val lastView = (current.ad as? List<*>)?.lastOrNull()
                if (lastView != null) {
                    ssp?.destroyBannerAd(lastView)
                    // Attribution is removed only when there was a view to destroy.
                    AdAttribution.removeAdAttribution(this)
                }
            }
            currentAd = null
            removeAllViews()
        } catch (e: Throwable) {
            ErrorReporter.reportErrorWithDefaults(
                stackTraceToString = e.stackTraceToString(),
                errorType = "DESTROY_AD_VIEW_EXCEPTION"
            )
        }
    }

    @Keep
    fun setAdSizes(vararg adSizes: AdSize) {
        // Order used when sorting the provided sizes.
        val sizeOrder = listOf(
            AdFormat.LeB.a,
            AdFormat.AB(0, "").a,
            AdFormat.CB(0, 0).a
        )
        // Expand collapsible/adaptive/predefined sizes into concrete AdFormats then sort.
        adFormats.clear()
        adFormats.addAll(adSizes.map {
            when (it) {
                AdSize.BANNER -> AdFormat.B()
                is AdSize.BANNER.CollapsibleBanner -> AdFormat.B(it.position)
                AdSize.LARGE -> AdFormat.LB()
                is AdSize.LARGE.CollapsibleLargeBanner -> AdFormat.LB(it.position)
                AdSize.RECTANGLE -> AdFormat.RB
                AdSize.LEADERBOARD -> AdFormat.LeB
                is AdSize.InlineAdaptive -> AdFormat.AB(
                    it.width,
                    "inline"
                )

                is AdSize.AnchoredAdaptive -> AdFormat.AB(
                    it.width,
                    "anchored"
                )

                is AdSize.AnchoredAdaptive.CollapsibleAdaptive -> AdFormat.AB(
                    it.width,
                    "anchored",
                    it.position
                )

                is AdSize.CUSTOM -> when {
                    // Custom sizes with standard dimensions map to the standard formats. For
                    // example, CUSTOM(320, 100) becomes LB, while CUSTOM(320, 60) becomes CB(320,
                    // 60).
                    it.width == 320 && it.height == 50 -> AdFormat.B()
                    it.width == 320 && (it.height == 90 || it.height == 100) -> AdFormat.LB()
                    it.width == 300 && it.height == 250 -> AdFormat.RB
                    it.width == 728 && it.height == 90 -> AdFormat.LeB
                    else -> AdFormat.CB(it.width, it.height)
                }
            }
        }.sortedWith(
            NetworkOrderComparator(
                sizeOrder
            )
        ))
    }

    @Keep
    fun setAdUnit(adUnitId: String) {
        this.adUnitId = adUnitId
    }

    // LISTENER — where results land.
    @Keep
    fun setListener(crackleAdViewAdListener: CrackleAdViewAdListener) {
        this.listener = crackleAdViewAdListener
    }

    /**
     * sendWinNotice
     * summary : send win notice for the current ad
     */
    @Keep
    fun sendWinNotice() {
        if (adFormats.isEmpty()) return
        AdNoticeRecorder.recordWin(adFormats[0], adUnitId ?: "", bidPrice, ad)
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
     * sendLossNotice
     * summary : send loss notice for the current ad, then destroy the view
     * param : bidLossReason is BidLossReason
     */
    @Keep
    fun sendLossNotice(
        bidLossReason: BidLossReason,
        winBidPrice: Double
    ) {
        // With no ad or an expired one, the view is cleared first, and the notice below then
        // carries a null ad.
        val current = ad
        if (current == null || current.expiryTime <= System.currentTimeMillis()) {
            destroyCurrentAd()
            ad = null
        }
        // Without sizes, neither the notice nor destroy() runs.
        if (adFormats.isEmpty()) return
        AdNoticeRecorder.recordLoss(adFormats[0], adUnitId ?: "", winBidPrice, ad)
        // The ad is cleared before destroy(), so releaseView's destroyCurrentAd finds no current
        // ad.
        ad = null
        destroy()
    }

    @Keep
    fun sendBidPrice(bidPrice: Double) {
        // A bid of 1.50 is stored as 1.51.
        this.bidPrice = bidPrice + 0.01
    }

    /**
     * sfp
     * summary : sets the floor price for banner ads
     * param : floorPrice is Double
     */
    @Keep
    fun sfp(floorPrice: Double) {
        // Stored under the banner key, the same key loadAd's mediation-rate gate checks.
        MediationRateRegistry.addMediationRate(AdFormat.B().a, floorPrice)
        this.bidPrice = floorPrice
    }

    // AUTO-REFRESH — schedule this.loadAd() every `k` seconds.
    @Keep
    fun startAutoRefresh() {
        try {
            // IF NO FORMATS SET: cannot schedule (no ad unit data yet).  Exit.
            if (adFormats.isEmpty()) return
            // IF THE REGISTRY ALREADY TRACKS THIS VIEW: skip.  Exit.
            if (ActivityAdViewRegistry.isTracked(this)) return
            // Read the refresh interval; 0 means auto-refresh is disabled.
            val adUnitInfo = AdCache.findAdUnitInfo(adFormats[0], adUnitId)
            // k is in seconds, e.g. k = 30 schedules the refresh 30000 ms later.
            if (adUnitInfo.k == 0) return

            // Cancel any existing schedule, then schedule on the shared scheduler.
            pauseAutoRefresh()
            // This is a one-shot task, not a repeating one; refreshAd schedules the next tick by
            // calling startAutoRefresh again.
            refreshTask = TaskExecutor.scheduler.schedule(
                Runnable { refreshAd(this) },
                adUnitInfo.k * 1000L,
                TimeUnit.MILLISECONDS
            )
        } catch (e: Throwable) {
            // Never let a scheduling fault crash the host app.
            ErrorReporter.reportErrorWithDefaults(
                stackTraceToString = e.stackTraceToString(),
                errorType = "AD_VIEW_REFRESH_AD_EXCEPTION"
            )
        }
    }

    @Keep
    fun pauseAutoRefresh() {
        try {
            // false lets a refresh that is already running finish instead of interrupting it.
            refreshTask?.cancel(false)
        } catch (e: Throwable) {
            ErrorReporter.reportErrorWithDefaults(
                stackTraceToString = e.stackTraceToString(),
                errorType = "PAUSE_REFRESH_AD_EXCEPTION"
            )
        }
    }

    // CLEANUP — release the view on the main thread.
    @Keep
    fun destroy() {
        // Removing views must happen on the main thread, so release is posted there whatever
        // thread calls destroy().
        TaskExecutor.runOnMainThread {
            releaseView(this)
        }
    }

    companion object {
        internal val initStarted = AtomicBoolean(false)
        internal val adLoader = AdViewLoader()  // shared loader for network ad requests.

        // AUTO-REFRESH — fires this.loadAd()+startAutoRefresh() on every tick.
        private fun refreshAd(adView: CrackleAdView) {
            adView.loadAd()
            adView.startAutoRefresh()
        }

        private fun releaseView(crackleAdView: CrackleAdView) {
            // getAndSet makes release run at most once, even if destroy() is called repeatedly.
            if (crackleAdView.destroyed.getAndSet(true)) return
            // The refresh is stopped before teardown so a pending tick does not start a new load
            // partway through.
            crackleAdView.pauseAutoRefresh()
            ActivityAdViewRegistry.removeView(crackleAdView)
            crackleAdView.destroyCurrentAd()
            crackleAdView.listener = null
            crackleAdView.refreshTask = null
            crackleAdView.adFormats.clear()
            crackleAdView.adUnitId = ""
            crackleAdView.bidPrice = 0.0
        }
    }
}
