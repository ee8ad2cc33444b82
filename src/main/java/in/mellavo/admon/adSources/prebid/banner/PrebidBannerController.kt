/*
 * Keeps one PrebidBannerModel per ad unit name and reuses it for every later load of that name,
 * resolving the name to the current ad unit id through the decision maker on each call. Load, show
 * and hide requests go down to the models, and the models report clicks, loads, failures and
 * displays back up through the on* methods to PrebidAds. Showing a banner first hides every stored
 * banner, so at most one is left visible. Pausing the app hides all banners and clears any
 * in-progress load flag, and resuming reloads every stored unit.
 */
package `in`.mellavo.admon.adSources.prebid.banner

import `in`.mellavo.admon.adSources.prebid.PrebidAds
import `in`.mellavo.admon.adSources.prebid.PrebidData
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class PrebidBannerController(
    private val prebidAds: PrebidAds,
    private val decisionMaker: MultiMediationDecisionMaker
) {
    /**
     * Keyed by ad unit name; the linked map keeps first-load order, so the hide, pause and resume
     * loops visit units in the order they were first loaded.
     */
    private val bannerAds = LinkedHashMap<String, PrebidBannerModel>()

    private fun getAdUnitIdForName(adUnitName: String): String? {
        return decisionMaker.getAdUnitForAdUnitName(adUnitName)?.adUnitId
    }

    private fun hideAllBannerAdViews() {
        try {
            for ((adUnitName, bannerModel) in bannerAds) {
                // A name that no longer resolves is skipped so the remaining banners are still
                // hidden.
                val adUnitId = getAdUnitIdForName(adUnitName) ?: continue
                bannerModel.hideBannerAd(adUnitId)
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "prebid: banner: hideAllBannerAdViews exception", e)
        }
    }

    /**
     * A model is stored before its load is attempted, so this becomes true after the first load
     * call even if that load failed.
     */
    fun getIsInitialised(): Boolean = prebidAds.getSdkInitStatus() && bannerAds.isNotEmpty()

    fun hideBannerAd(adUnitName: String): Boolean {
        return try {
            val bannerModel = bannerAds[adUnitName] ?: return false
            val adUnitId = getAdUnitIdForName(adUnitName) ?: return false
            bannerModel.hideBannerAd(adUnitId)
            true
        } catch (e: Exception) {
            Logger.e("Feature:", "prebid: banner: hideBannerAd exception", e)
            false
        }
    }

    fun loadBannerAd(adUnit: AdUnit): Boolean {
        Logger.d("Feature:", "prebid: banner: sending load call: ${adUnit.name}")
        return try {
            // Reusing the stored model keeps its view-created flag, so the banner view is built
            // only on the first load; writing it back is a no-op for an existing entry.
            val bannerModel = bannerAds[adUnit.name] ?: PrebidBannerModel(this, adUnit.name)
            bannerAds[adUnit.name] = bannerModel
            // True means the load request was issued, not that an ad arrived; the arrival is
            // reported later through onAdLoaded.
            bannerModel.loadBannerAd(adUnit, decisionMaker.bannerAdModel.shouldAutoRefreshBanners())
        } catch (e: Exception) {
            Logger.e("Feature:", "prebid: banner: loadBannerAd exception", e)
            false
        }
    }

    fun onAdClicked(adUnitName: String) {
        prebidAds.onAdClicked(adUnitName)
    }

    fun onAdDisplayed(adUnitName: String, cpm: Double) {
        // Revenue is reported only while the name still resolves to an ad unit, with the cpm
        // formatted by MediationUtil before it is passed on.
        decisionMaker.getAdUnitForAdUnitName(adUnitName)?.let { adUnit ->
            prebidAds.onRevenuePaid(adUnit.name, MediationUtil.toNonScientificString(cpm))
        }
    }

    fun onAdFailedToLoad(adUnitName: String, errorString: String) {
        prebidAds.onAdFailedToLoad(adUnitName, errorString)
    }

    fun onAdLoaded(adUnitName: String, cpm: Double, data: PrebidData?) {
        prebidAds.onAdLoaded(adUnitName, cpm, data)
    }

    fun onAppPause() {
        if (bannerAds.isEmpty()) return
        Logger.d("Feature:", "prebid: banner: onAppPause")
        for ((adUnitName, bannerModel) in bannerAds) {
            val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName)
            // Clears the flag so a load cut off by the pause is not left marked as running.
            if (adUnit?.loadInProgress == true) {
                adUnit.loadInProgress = false
            }
            val adUnitId = adUnit?.adUnitId ?: continue
            bannerModel.hideBannerAd(adUnitId)
        }
    }

    fun onAppResume() {
        if (bannerAds.isEmpty()) return
        Logger.d("Feature:", "prebid: banner: onAppResume")
        // Every stored unit gets a fresh load, whatever its loaded state, because the banners were
        // hidden on pause.
        for ((adUnitName) in bannerAds) {
            decisionMaker.getAdUnitForAdUnitName(adUnitName)?.let { adUnit ->
                loadBannerAd(adUnit)
            }
        }
    }

    fun showAd(adUnit: AdUnit): Boolean {
        return try {
            Logger.d("Feature:", "prebid: banner: showAd: ${adUnit.name}")
            val bannerModel = bannerAds[adUnit.name] ?: return false
            // This also hides the requested banner, so if the unit is not loaded every banner
            // stays hidden and false is returned.
            hideAllBannerAdViews()
            if (adUnit.loaded) {
                val showAdStatus = bannerModel.showBannerAd(adUnit.adUnitId)
                Logger.d("Feature:", "prebid: banner: showAdStatus: $showAdStatus, ${adUnit.name}")
                showAdStatus
            } else {
                false
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "prebid: banner: showAd exception", e)
            false
        }
    }
}
