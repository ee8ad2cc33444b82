/*
 * Implementations are reached two ways: by name through nameToAdUnitMap, and by MAX ad unit id
 * through the lookups and failure callbacks, while the other callbacks carry MaxAdInfo. Flutter
 * banners have their own unit lookup and their own load-failure callback.
 */
package `in`.mellavo.admon.model

import `in`.mellavo.admon.mediation.max.MaxAdInfo
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner

/**
 * A single-mediation banner model (single, multiple or double banners) as the banner controller
 * drives it: ad units, show/hide/position, the MAX callbacks and the app lifecycle.
 */
interface BannerAdModelInterface {
    /**
     * Values are nullable, so a name can be present with no unit behind it.
     */
    val nameToAdUnitMap: HashMap<String, AdUnitBanner?>
    val numberOfAdUnitsInitialised: Int

    fun initialize()
    fun updateNameToAdUnitMap(name: String, adUnit: AdUnitBanner?)
    fun updateAdUnit(placementName: String, adUnitIds: List<String>)
    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit?
    fun getAdTimeSinceLoad(adUnit: AdUnit?): Long
    fun getFlutterBannerAdUnit(adUnitId: String): AdUnitBanner?
    fun getNameForAdUnitId(adUnitId: String): String?
    fun show(isFlutterBanner: Boolean, fromPrebid: Boolean): Boolean
    /**
     * isFlutterBanner defaults to false, so hide() with no argument targets the non-Flutter
     * banner.
     */
    fun hide(isFlutterBanner: Boolean = false): Boolean
    fun changePosition(placementAtTop: Boolean, isFlutter: Boolean)
    fun handleBannerLoadResume()
    fun onAdLoaded(ad: MaxAdInfo)
    fun onAdLoadFailed(adUnitId: String, error: String)
    fun onFlutterAdLoadFailed(adUnitId: String, error: String)
    fun onAdDisplayFailed(ad: MaxAdInfo, error: String)
    fun onAdClicked(ad: MaxAdInfo)
    fun onAdExpanded(ad: MaxAdInfo)
    fun onAdCollapsed(ad: MaxAdInfo)
    fun onAdRevenuePaid(ad: MaxAdInfo)
    fun appPause()
    fun appResume()
}
