/*
 * Sends banner ad work to a banner controller that is created on first use, and passes that
 * controller's results to the multi-mediation decision maker under mediation id 6. initialize()
 * acts as a gate: it returns true only after the shared prebid manager reports the SDK as
 * initialized, and otherwise it starts initialization and returns false, so callers must try again
 * later. Requests and shows are limited to mediation ad type 2, while hide and lifecycle calls go
 * straight to the controller. Load callbacks turn the CPM into per-impression revenue and attach
 * the bid details to the ad unit before notifying the decision maker.
 */
package `in`.mellavo.admon.adSources.prebid

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adSources.prebid.banner.PrebidBannerController
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class PrebidAds(private val decisionMaker: MultiMediationDecisionMaker) {

    private var prebidBannerController: PrebidBannerController? = null

    /**
     * Builds the controller on the first call and returns the same instance after that; hide and
     * lifecycle calls also go through here, so they create the controller even if no ad was ever
     * requested.
     */
    fun getPrebidBannerController(): PrebidBannerController {
        if (prebidBannerController == null) {
            prebidBannerController = PrebidBannerController(this, decisionMaker)
        }
        return prebidBannerController!!
    }

    /**
     * Returns false when the feature controller has no prebid manager.
     */
    fun getSdkInitStatus(): Boolean {
        return AdmonMediation.instance.featureController.prebidManager
            ?.getIsSdkInitialized() ?: false
    }

    // ── Init gate ────────────────────────────────────────────────────────
    fun initialize(): Boolean {
        val prebidManager = AdmonMediation.instance.featureController.prebidManager
        if (prebidManager == null || !prebidManager.getIsPrebidEligible()) return false
        if (prebidManager.getIsSdkInitialized()) return true
        // Initialization is only started here and false is still returned; true comes from a later
        // call once getIsSdkInitialized reports success.
        prebidManager.initialisePrebidSdk()
        return false
    }

    // ── Requests ─────────────────────────────────────────────────────────
    // Only banner ad units (mediation ad type 2) are served by prebid
    suspend fun requestAdUnit(unit: AdUnit): Boolean {
        if (unit.mediationAdType != 2) return false
        return getPrebidBannerController().loadBannerAd(unit)
    }

    // ── Show ──────────────────────────────────────────────────────────────
    fun showAd(adUnit: AdUnit): Boolean {
        if (adUnit.mediationAdType != 2) return false
        return getPrebidBannerController().showAd(adUnit)
    }

    // ── Hide ─────────────────────────────────────────────────────────────
    fun hideBanner(adUnitName: String): Boolean = getPrebidBannerController().hideBannerAd(adUnitName)

    // ── Lifecycle ─────────────────────────────────────────────────────────
    fun onAppPause() {
        getPrebidBannerController().onAppPause()
    }

    fun onAppResume() {
        getPrebidBannerController().onAppResume()
    }

    // ── Callbacks from banner controller ─────────────────────────────────
    // 6 is the mediation id used for prebid
    fun onSdkInitialized() {
        AdmonMediation.instance.mediation.multiMediationDecisionMaker
            ?.onMediationSdkInitialized(6)
    }

    fun onAdLoaded(adUnitName: String, revenue: Double, prebidData: PrebidData?) {
        Logger.d("Feature:", "prebidAds: onAdLoaded: $adUnitName cpm=$revenue")
        // cpm is per thousand impressions
        val revenueUSD = revenue / 1000.0
        // The winning bidder and creative id (passed twice) fall back to empty strings when the
        // load came without prebid data.
        decisionMaker.updateAdInfo(
            adUnitName,
            prebidData?.winningBidder ?: "",
            "",
            prebidData?.creativeId ?: "",
            prebidData?.creativeId ?: "",
            null
        )
        val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName)
        // The ad unit's prebid fields stay unchanged when the name matches no known unit or no bid
        // data arrived.
        if (adUnit != null && prebidData != null) {
            adUnit.prebidData = prebidData
            // Fields are joined with '@' in a fixed order, e.g. bidder b, domain d, creative c,
            // cat x, size 300x250 and flags true/false/false give
            // "b@d@c@x@300x250@true@false@false".
            adUnit.prebidInfo =
                "${prebidData.winningBidder}@${prebidData.adDomain}@${prebidData.creativeId}@" +
                "${prebidData.cat}@${prebidData.dimensions}@" +
                "${prebidData.nurlPresent}@${prebidData.burlPresent}@${prebidData.lurlPresent}"
        }
        // Reports the per-impression value; for example, a CPM of 2.5 is sent as 0.0025.
        decisionMaker.onAdLoaded(6, adUnitName, revenueUSD)
    }

    fun onAdFailedToLoad(adUnitName: String, errorString: String) {
        Logger.d("Feature:", "prebidAds: onAdLoadFailed: $adUnitName")
        decisionMaker.onAdLoadFailed(6, adUnitName, errorString)
    }

    fun onAdClicked(adUnitName: String) {
        Logger.d("Feature:", "prebidAds: onAdClicked: $adUnitName")
        decisionMaker.onAdClicked(6, adUnitName)
    }

    fun onRevenuePaid(adUnitName: String, cpmStr: String) {
        // A CPM string that cannot be parsed counts as zero revenue; "1.2" becomes 0.0012, which
        // is also passed as a string formatted by MediationUtil.
        val revenue = (cpmStr.toDoubleOrNull() ?: 0.0) / 1000.0
        val revenueString = MediationUtil.toNonScientificString(revenue)
        Logger.d("Feature:", "prebidAds: onRevenuePaid: $adUnitName revenue=$revenue")
        decisionMaker.onRevenuePaid(
            6, adUnitName, revenue, true, revenueString,
            "", "BANNER", "prebid"
        )
    }
}
