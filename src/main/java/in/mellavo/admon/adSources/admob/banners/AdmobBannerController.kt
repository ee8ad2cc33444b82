/*
 * Keeps one AdmobBannerModel per ad unit name, creating it on the first load and reusing it for
 * later loads and shows. Before a load, if the decision maker's banner caching reports
 * isPcbEligible, the unit's id is rewritten from its ceiling placements. Showing a unit first
 * hides every stored banner, so at most the shown one stays visible. The models report events back
 * through this controller, which passes them on unchanged to AdmobAds. Public methods catch
 * exceptions, log them and then return false.
 */
package `in`.mellavo.admon.adSources.admob.banners

import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.admob.AdmobAds
import `in`.mellavo.admon.adSources.admob.AdmobFunctionality
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.multiMediation.abInfra.AbInfra
import `in`.mellavo.admon.util.Logger

class AdmobBannerController(private val admobAds: AdmobAds, private val decisionMaker: MultiMediationDecisionMaker) {

    /**
     * Keyed by AdUnit.name; entries are added on load and never removed here.
     */
    private val bannerAds = mutableMapOf<String, AdmobBannerModel>()


    private fun getUpdatedAdUnitId(adUnit: AdUnit): String = adUnit.adUnitId

    /**
     * With no placements info the unit's current id is kept. A "no_ceil" type, an empty ceil map
     * or a non-numeric cpmCeil give the default unit. Otherwise it takes the smallest ceil key
     * above cpmCeil, or the largest key if none is above. For example, with keys 1.0, 2.5 and 4.0,
     * a cpmCeil of "2.0" picks 2.5 and a cpmCeil of "5" picks 4.0.
     */
    private fun getUpdatedAdUnitIdForCeil(adUnit: AdUnit): String {
        return try {
            val placementsInfo = AbInfra.instance.getPlacementsInfoForAdUnit(adUnit.name)
            if (placementsInfo == null) {
                adUnit.adUnitId
            } else {
                val updatedAdUnitId: String = when (adUnit.ceilType) {
                    "no_ceil" -> {
                        placementsInfo.defaultAdUnit
                    }
                    else -> {
                        if (placementsInfo.ceilAdUnits.isEmpty()) {
                            placementsInfo.defaultAdUnit
                        } else {
                            val cpmCeil = adUnit.cpmCeil.toDoubleOrNull()
                            if (cpmCeil == null) {
                                placementsInfo.defaultAdUnit
                            } else {
                                val nextMatchingAmount =
                                    placementsInfo.ceilAdUnits.keys.filter { it > cpmCeil }
                                        .minOrNull() ?: placementsInfo.ceilAdUnits.keys.maxOrNull()
                                if (nextMatchingAmount != null) {
                                    placementsInfo.ceilAdUnits[nextMatchingAmount]
                                        ?: placementsInfo.defaultAdUnit
                                } else {
                                    placementsInfo.defaultAdUnit
                                }
                            }
                        }
                    }
                }
                // Any result equal to the default marks the unit as having no ceil, including a
                // ceil entry that maps to the default id.
                if (updatedAdUnitId == placementsInfo.defaultAdUnit) {
                    // no ceil set. Update adUnit's state
                    adUnit.setNoCeil()
                }
                updatedAdUnitId
            }
        } catch (e: Exception) {
            // On any failure the current id is kept, so the load goes ahead unchanged.
            Logger.e("MultiMediation:", "banner: exception in getUpdatedAdUnitIdForCeil", e)
            adUnit.adUnitId
        }
    }

    fun showAd(adUnit: AdUnit): Boolean {
        try {
            Logger.d("MultiMediation:", "flutterBanners: banner: admobBannerController: showAd: ${adUnit.name}")
            // A name that was never loaded returns false without hiding the other banners.
            val bannerModel = bannerAds[adUnit.name] ?: return false
            // Hiding happens before the loaded check, so showing a unit that is not loaded yet
            // leaves no banner visible.
            hideAllBannerAdViews()
            if (bannerModel.isBannerLoaded()) {
                val showAdStatus = bannerModel.showBannerAd()
                Logger.d("MultiMediation:", "flutterBanners: banner: admobBannerController: showAdStatus: $showAdStatus, ${adUnit.name}")

                return showAdStatus
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "flutterBanners: Exception occurred", e)
        }
        return false
    }

    private fun hideAllBannerAdViews() {
        try {
            // An exception from one model ends the loop, so the banners after it are not hidden.
            for ((_, bannerView) in bannerAds) {
                bannerView.hideBannerAd()
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * False for names that have never been loaded.
     */
    fun isAdAvailable(adUnitName: String): Boolean = bannerAds[adUnitName]?.isBannerLoaded() ?: false

    fun hideBannerAd(adUnitName: String): Boolean {
        try {
            val bannerModel = bannerAds[adUnitName] ?: return false
            bannerModel.hideBannerAd()
            return true
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
        return false
    }

    fun switchAttachedActivity(isAddAndRemove: Boolean): Boolean {
        return AdmobFunctionality.switchSharedBannerContainerAttachedActivity(isAddAndRemove)
    }

    fun loadBannerAd(adUnit: AdUnit): Boolean {

        try {
            // update ad unit id for ceil requests
            if (decisionMaker.bannerController.getBannerCaching().isPcbEligible) {
                // The rewritten id is stored on the unit itself, so a later load with no
                // placements info reuses it.
                val updatedAdUnitId = this.getUpdatedAdUnitIdForCeil(adUnit)
                Logger.d("MultiMediation:", "flutterBanners: banner: updated adUnitId after Ceil is: $updatedAdUnitId")
                adUnit.adUnitId = updatedAdUnitId
            }

            // An existing model is reused for the same name; a new one gets this controller as the
            // target for its callbacks.
            val bannerModel = bannerAds[adUnit.name] ?: AdmobBannerModel(this, adUnit.name)
            bannerAds[adUnit.name] = bannerModel

            return bannerModel.loadBannerAd(adUnit)
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
        return false
    }

    /**
     * This and the callbacks below are called by the models and forward their arguments unchanged
     * to AdmobAds.
     */
    fun onAdLoaded(adUnitName: String, adData: AdData) {
        admobAds.onAdLoaded(adUnitName, adData)
    }

    fun onAdFailedToLoad(adUnitName: String, errorString: String) {
        admobAds.onAdFailedToLoad(adUnitName, errorString)
    }

    fun onAdClicked(adUnitName: String) {
        admobAds.onAdClicked(adUnitName)
    }

    fun onAdOpened(adUnitName: String, adData: AdData) {
        admobAds.onAdOpened(adUnitName , adData)
    }

    fun onAdClosed(adUnitName: String) {
        admobAds.onAdClosed(adUnitName)
    }

    fun onAdImpression(adUnitName: String, adData: AdData) {
        admobAds.onAdImpression(adUnitName , adData)
    }

    fun onRevenuePaid(adUnitName: String, amountInRs: Double, adData: AdData) {
        admobAds.onRevenuePaid(adUnitName ,amountInRs , adData)

    }
}
