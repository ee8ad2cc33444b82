/*
 * Declares the contract for showing two banner ads, including Flutter-hosted ones. Most methods
 * have defaults that do nothing or return false. An implementer must supply only the two interval
 * properties, getFlutterBannerAdUnit, createBannerAdView and changeBannersPosition.
 */
package `in`.mellavo.admon.feature.doubleBanners

import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner

public interface DoubleBannersInterface
{
    val bannerRefreshInterval: Int
    val bannerReloadInterval: Int
    fun getIsUserEligibleForMultipleBanners(): Boolean { return false }
    fun getFlutterBannerAdUnit(adUnitId: String): AdUnitBanner?
    fun initialiseAdUnits() { }
    fun createBannerAdView(adUnit: AdUnitBanner, isFlutterAd: Boolean)
    fun loadBanner(adUnit: AdUnitBanner, forceSetCeil: Boolean, requestReason: String, isFlutterAd: Boolean = false): Boolean { return false }
    fun showBanner(adUnit: AdUnitBanner, isFlutterAd: Boolean, position: String, shouldTrackShow: Boolean) { }
    fun hideBanner(adUnit: AdUnitBanner, isFlutterAd: Boolean = false) { }
    fun changeBannersPosition(isSwapped: Boolean, animate: Boolean = false)
    fun updateAdUnit(placementName: String, adUnitIds: List<String>) {}
}
