/*
 * Runs one Prebid banner slot, stored under a single key in the host's name-to-ad-unit map,
 * through creating, loading, showing, hiding and pausing or resuming. init must run first: it
 * registers the AdUnitBanner with the host, creates the platform banner view with this handler as
 * its listener, and fires the first load. Requests go out through PrebidPlatform, and results come
 * back through the PrebidBannerListener callbacks. Those callbacks change the shared ad unit,
 * write it back to the host, and notify the host and the single mediation decision maker. On
 * failure they schedule a retry with backoff. Most steps also emit a tracking counter built from
 * the ad unit's stored PrebidData.
 */
package `in`.mellavo.admon.mediation.max.model.banner.prebid

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adSources.prebid.PrebidBannerListener
import `in`.mellavo.admon.adSources.prebid.PrebidData
import `in`.mellavo.admon.adSources.prebid.PrebidPlatform
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlin.math.pow

class PrebidBannerHandler(private val host: PrebidBannerHost) : PrebidBannerListener {

    /**
     * Only init sets this flag. onAppPause and onAppResume check it and do nothing until the ad
     * unit and the banner view exist.
     */
    private var isInitialised = false

    // =========================================================================
    // Public API - init and lifecycle
    // =========================================================================

    fun init(multipleBannerStatus: Boolean) {
        Logger.d(LOG, "PrebidBannerHandler: init")
        // The ad unit must be in the host map before loadBannerAd runs. That method looks it up
        // and returns false when the lookup gives null.
        createBannerAdView(multipleBannerStatus)
        isInitialised = true
        Logger.d(LOG, "PrebidBannerHandler: init complete, firing initial loadBannerAd")
        loadBannerAd()
    }

    fun getIsInitialised(): Boolean {
        // Ready means three things hold: a manager exists, it reports Prebid eligible, and init
        // has run. A missing manager gives false even after init.
        val manager = AdmonMediation.instance.featureController.prebidManager
        return manager != null && manager.getIsPrebidEligible() && isInitialised
    }

    fun onAppPause() {
        if (!isInitialised) return
        Logger.d(LOG, "PrebidBannerHandler: onAppPause")
        val adUnit = host.nameToAdUnitMap[PREBID_BANNER_A]
        if (adUnit != null) {
            // The flags that loadBannerAd guards on are cleared here, and revenue is zeroed, so a
            // bid loaded before the pause is not treated as ready. The next load after resume can
            // then go through. The hide passes no explicitHide, so no "hidden" counter fires. If
            // the unit is missing, nothing is reset or hidden.
            Logger.d(LOG, "PrebidBannerHandler: onAppPause state: loadInProgress=${adUnit.loadInProgress} loaded=${adUnit.loaded} loadScheduled=${adUnit.loadScheduled} showScheduled=${adUnit.showScheduled}")
            adUnit.loadInProgress = false
            adUnit.loaded = false
            adUnit.revenue = 0.0
            adUnit.loadScheduled = false
            adUnit.showScheduled = false
            host.updateNameToAdUnitMap(adUnit.name, adUnit)
            hideBannerViewInWindow()
        }
    }

    fun onAppResume() {
        if (!isInitialised) return
        Logger.d(LOG, "PrebidBannerHandler: onAppResume")
        val adUnit = host.nameToAdUnitMap[PREBID_BANNER_A]
        Logger.d(LOG, "PrebidBannerHandler: onAppResume state: loadInProgress=${adUnit?.loadInProgress} loaded=${adUnit?.loaded} loadScheduled=${adUnit?.loadScheduled}")
        // This reload only goes out if the flags are clear. If onAppPause did not reset them,
        // loadBannerAd skips the request.
        loadBannerAd()
    }

    // =========================================================================
    // Public API - ad lifecycle
    // =========================================================================

    fun loadBannerAd(): Boolean {
        // While the app is paused no request is made. Backoff retries check the same flag before
        // calling in.
        if (AdmonMediation.instance.applicationData.appPause) {
            return false
        }
        Logger.d(LOG, "PrebidBannerHandler: loadBannerAd called")
        val adUnit = host.nameToAdUnitMap[PREBID_BANNER_A] ?: run {
            Logger.d(LOG, "PrebidBannerHandler: loadBannerAd adUnit is null")
            return false
        }

        // At most one request runs at a time. Calls from init, resume and retries collapse into
        // one while a load is in flight, already loaded or scheduled.
        if (adUnit.loadInProgress || adUnit.loaded || adUnit.loadScheduled) {
            Logger.d(LOG, "PrebidBannerHandler: loadBannerAd skipped, loadInProgress=${adUnit.loadInProgress} loaded=${adUnit.loaded} loadScheduled=${adUnit.loadScheduled}")
            return false
        }

        // The floor falls back to the literal when there is no manager. cpmFloor keeps
        // Float.toString of it, which prints 0.0005f as "5.0E-4".
        val bidFloor = AdmonMediation.instance.featureController.prebidManager?.resolvedBidFloor ?: 0.0005f

        adUnit.revenue = 0.0
        adUnit.loaded = false
        adUnit.prebidData = null
        adUnit.loadInProgress = true
        adUnit.incRequestCount()
        adUnit.setRequestTimeStamp()
        adUnit.cpmFloor = bidFloor.toString()
        // The in-progress state is written back to the host before the platform request, so
        // readers of the host map see the load as pending.
        host.updateNameToAdUnitMap(adUnit.name, adUnit)

        firePrebidBannerRequestTracking(adUnit)
        PrebidPlatform.loadBannerAd(resolvedAdUnitId, bidFloor)
        // true means the request was handed to the platform, not that an ad loaded. The outcome
        // arrives via onAdLoaded or onAdFailed.
        return true
    }

    fun showPrebidView(): Boolean {
        Logger.d(LOG, "PrebidBannerHandler: showPrebidView called")
        val shown = PrebidPlatform.showBannerAd(resolvedAdUnitId)
        Logger.d(LOG, "PrebidBannerHandler: showPrebidView result=$shown")
        // view_request is tracked only when the platform reports the banner as shown.
        if (shown) {
            firePrebidBannerViewRequestTracking()
        }
        return shown
    }

    fun hideBannerViewInWindow(explicitHide: Boolean = false) {
        // Hides the caller asks for are counted as "hidden". Internal hides, such as the one in
        // onAppPause, change visibility only.
        if (explicitHide) {
            firePrebidBannerHiddenTracking()
        }
        PrebidPlatform.setBannerVisibility(resolvedAdUnitId, false)
    }

    // =========================================================================
    // PrebidBannerListener implementation
    // =========================================================================

    override fun onAdLoaded(adUnitId: String, cpm: Double) {
        Logger.d(LOG, "PrebidBannerHandler: onAdLoaded adUnitId=$adUnitId cpm=$cpm")
        // The adUnitId argument is not used for the lookup; the one PREBID_BANNER_A unit is always
        // updated. Bid data is stored first so the load counter carries the bidder, domain and
        // cpm.
        val adUnit = host.nameToAdUnitMap[PREBID_BANNER_A] ?: return
        adUnit.prebidData = PrebidPlatform.getBidResponseData(adUnitId)
        // Tracking runs before setLoadTimeStamp, so timeSinceLoad is measured from the previous
        // successful load and is 0 before the first one.
        firePrebidBannerLoadTracking(adUnit)
        adUnit.loadInProgress = false
        adUnit.loaded = true
        // The cpm is per thousand impressions, so a cpm of 2.5 gives a revenue of 0.0025.
        adUnit.revenue = cpm / 1000.0
        adUnit.resetRetryCount()
        adUnit.setLoadTimeStamp()

        val snapshot = prebidSnapshot(adUnit)
        adUnit.loadedNetwork = snapshot.winningBidder
        adUnit.creativeId = snapshot.creativeId
        host.updateNameToAdUnitMap(adUnit.name, adUnit)

        // The host is told of the load only when shouldShow is set, while the decision maker is
        // told on every load that finds the unit.
        if (host.shouldShow) {
            host.onPrebidAdLoaded(adUnit)
        }

        AdmonMediation.instance.mediation.singleMediationDecisionMaker?.onAdLoaded("BANNER")
    }

    override fun onAdFailed(adUnitId: String, error: String) {
        Logger.d(LOG, "PrebidBannerHandler: onAdFailed adUnitId=$adUnitId error=$error")
        val adUnit = host.nameToAdUnitMap[PREBID_BANNER_A] ?: return
        adUnit.loadInProgress = false
        adUnit.loaded = false
        adUnit.prebidData = null
        adUnit.incRetryCount()
        adUnit.revenue = 0.0
        host.updateNameToAdUnitMap(adUnit.name, adUnit)

        firePrebidBannerLoadFailTracking(adUnit, error)

        // Exponential backoff in seconds, capped at 2^6
        val delay = (2.0.pow(minOf(6, adUnit.retryCount).toDouble())).toLong() * 1000
        // The pause check is repeated when the task runs, and loadBannerAd's own guard drops the
        // retry if another load started. A scheduling failure is only logged and leaves no retry
        // pending.
        ExecutorUtil.scheduleTask(
            { if (!AdmonMediation.instance.applicationData.appPause) loadBannerAd() },
            delay
        ) { e: Exception -> Logger.e(LOG, "PrebidBannerHandler: could not schedule retry", e) }
    }

    override fun onAdDisplayed(adUnitId: String, cpm: Double) {
        Logger.d("Mediation:", "PrebidBannerHandler: banner displayed $adUnitId")
        // The callback cpm goes to the ILRD counter only as a fallback for the cpm in the stored
        // bid data.
        firePrebidBannerViewTracking()
        firePrebidILRDTracking(cpm)
    }

    override fun onAdClicked(adUnitId: String) {
        Logger.d(LOG, "PrebidBannerHandler: onAdClicked adUnitId=$adUnitId")
        // The unit may be null here. prebidSnapshot then supplies PrebidData.EMPTY.
        firePrebidBannerClickTracking(host.nameToAdUnitMap[PREBID_BANNER_A])
        AdmonMediation.instance.mediation.singleMediationDecisionMaker?.onAdClicked("BANNER")
    }

    override fun onAdClosed(adUnitId: String) {
        Logger.d("Mediation:", "PrebidBannerHandler: banner closed $adUnitId")
    }

    // =========================================================================
    // Private - view setup
    // =========================================================================

    private fun createBannerAdView(multipleBannerStatus: Boolean) {
        val adUnit = AdUnitBanner(PREBID_BANNER_A, 2, 2, resolvedAdUnitId, "banner", 0x6)
        // The host gets both the name-to-unit entry and the mapping from platform id to name.
        host.updateNameToAdUnitMap(PREBID_BANNER_A, adUnit)
        host.registerAdUnitIdToName(resolvedAdUnitId, PREBID_BANNER_A)

        var reloadInterval = 0
        // With multipleBannerStatus true the interval stays 0. Otherwise it comes from the
        // manager's runtimes, or 0 when either is absent.
        if (!multipleBannerStatus) {
            reloadInterval = AdmonMediation.instance.featureController.prebidManager?.prebidRuntimes?.reloadInterval ?: 0
        }
        Logger.d(LOG, "PrebidBannerHandler: reload Interval set to: $reloadInterval, multipleBannerStatus: $multipleBannerStatus")
        PrebidPlatform.createBannerView(resolvedAdUnitId, PREBID_BANNER_A, this, reloadInterval)
    }

    // =========================================================================
    // Private - tracking
    // =========================================================================

    private fun firePrebidBannerRequestTracking(adUnit: AdUnitBanner) {
        // The value joins the request count and the session number with '@'; request 3 in session
        // 2 gives "3@2".
        AdmonMediation.instance.admonConfig.trackCounter(
            "ad_tracking_admon_prebid", "banner", "request", screen,
            "${adUnit.requestCount}@$sessionCount", "", resolvedAdUnitId, "", ""
        )
    }

    private fun firePrebidBannerLoadTracking(adUnit: AdUnitBanner) {
        // Both durations use MediationUtil's timestamps, measured from setRequestTimeStamp and
        // setLoadTimeStamp.
        val elapsed = MediationUtil.getCurrentTimestamp() - adUnit.requestTimeStamp
        val timeSinceLoad = if (adUnit.loadTimeStamp > 0) MediationUtil.getCurrentTimestamp() - adUnit.loadTimeStamp else 0L
        val snapshot = prebidSnapshot(adUnit)
        val sc = sessionCount
        val creativeId = snapshot.creativeId
        AdmonMediation.instance.admonConfig.trackCounter(
            "ad_tracking_admon_prebid", "banner", "load", screen,
            "$elapsed@$timeSinceLoad@${adUnit.requestCount}@$sc",
            "${snapshot.winningBidder}@${snapshot.adDomain}@$creativeId@${snapshot.cat}@${snapshot.dimensions}@${snapshot.nurlPresent}@${snapshot.burlPresent}@${snapshot.lurlPresent}@${snapshot.cpm}",
            resolvedAdUnitId, snapshot.cpm, ""
        )
    }

    private fun firePrebidBannerLoadFailTracking(adUnit: AdUnitBanner, error: String) {
        val duration = MediationUtil.getCurrentTimestamp() - adUnit.requestTimeStamp
        val sc = sessionCount
        AdmonMediation.instance.admonConfig.trackCounter(
            "ad_tracking_admon_prebid", "banner", "load_fail", screen,
            "$duration@$sc", error, resolvedAdUnitId, "", ""
        )
    }

    private fun firePrebidBannerViewRequestTracking() {
        // Uses the bid data kept from the last load; after a failure or pause that data is null
        // and EMPTY fields are sent.
        val snapshot = prebidSnapshot(host.nameToAdUnitMap[PREBID_BANNER_A])
        AdmonMediation.instance.admonConfig.trackCounter(
            "ad_tracking_admon_prebid", "banner", "view_request", screen, "",
            "${snapshot.winningBidder}@${snapshot.adDomain}@${snapshot.creativeId}@${snapshot.cat}@${snapshot.dimensions}@${snapshot.cpm}",
            resolvedAdUnitId, "", ""
        )
    }

    private fun firePrebidBannerViewTracking() {
        val snapshot = prebidSnapshot(host.nameToAdUnitMap[PREBID_BANNER_A])
        AdmonMediation.instance.admonConfig.trackCounter(
            "ad_tracking_admon_prebid", "banner", "view", screen, "",
            "${snapshot.winningBidder}@${snapshot.adDomain}@${snapshot.creativeId}@${snapshot.cat}@${snapshot.dimensions}@${snapshot.cpm}",
            resolvedAdUnitId, "", ""
        )
    }

    private fun firePrebidBannerClickTracking(adUnit: AdUnitBanner?) {
        val snapshot = prebidSnapshot(adUnit)
        AdmonMediation.instance.admonConfig.trackCounter(
            "ad_tracking_admon_prebid", "banner", "click", screen,
            snapshot.creativeId, snapshot.winningBidder, resolvedAdUnitId, "", ""
        )
    }

    private fun firePrebidBannerHiddenTracking() {
        AdmonMediation.instance.admonConfig.trackCounter(
            "ad_tracking_admon_prebid", "banner", "hidden", screen, "", "",
            resolvedAdUnitId, "", ""
        )
    }

    private fun firePrebidILRDTracking(cpm: Double) {
        val adUnit = host.nameToAdUnitMap[PREBID_BANNER_A]
        if (adUnit == null) {
            Logger.e(LOG, "Prebid adUnit is Null")
            return
        }
        val snapshot = prebidSnapshot(adUnit)
        // The bid data's cpm string is preferred over the callback cpm. "1.2" gives a revenue of
        // 0.0012, and an unparsable string falls back to the callback value. A zero result then
        // takes the revenue stored by onAdLoaded.
        var revenue = snapshot.cpm.toDoubleOrNull() ?: cpm
        revenue /= 1000.0
        if (revenue == 0.0) {
            revenue = adUnit.revenue
        }

        val displayedNetwork = snapshot.winningBidder
        // An empty bidder or creative in the bid data falls back to the values copied onto the
        // unit at load time.
        val network = if (displayedNetwork.isEmpty()) adUnit.loadedNetwork else displayedNetwork
        val creative = snapshot.creativeId
        val creativeId = if (creative.isEmpty()) adUnit.creativeId else creative
        AdmonMediation.instance.admonConfig.trackCounter(
            "prebid_ilrd", "", "banner", resolvedAdUnitId,
            "$network.$screen", creativeId, MediationUtil.toNonScientificString(revenue), "", ""
        )

        // The decision maker receives the same revenue value that was tracked.
        AdmonMediation.instance.mediation.singleMediationDecisionMaker?.updatePrebidImpressionData(adUnit, revenue)
    }

    // =========================================================================
    // Private - helpers
    // =========================================================================

    private fun prebidSnapshot(adUnit: AdUnitBanner?): PrebidData {
        // A null unit or missing bid data yields PrebidData.EMPTY, so callers read fields without
        // null checks.
        return adUnit?.prebidData ?: PrebidData.EMPTY
    }

    private val resolvedAdUnitId: String
        get() = AdmonMediation.instance.featureController.prebidManager?.getResolvedAdUnitId() ?: "17-banner-320x50"

    private val screen: String
        get() = AdmonMediation.instance.applicationData.screen

    private val sessionCount: String
        get() = AdmonMediation.instance.applicationData.sessionNumOfTheDay.toString()

    companion object {
        private const val LOG = "Feature:"
        // This is the only map key this handler reads or writes.
        private const val PREBID_BANNER_A = "prebid_banner_a"
    }
}
