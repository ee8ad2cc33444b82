/*
 * Declares the SDK calls the mediation makes for four ad formats (banner, interstitial, rewarded
 * video and app open), each keyed by its own AdUnit subtype. Every format follows the same path:
 * create the ad object or view, load, then show, with a readiness check for the full-screen
 * formats and show and hide for banners. Two maps per format tie a game placement name to its ad
 * unit and an ad unit id back to that name, so events that carry only an id can be resolved.
 */
package `in`.mellavo.admon

import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitAo
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.model.adUnitModel.AdUnitIt
import `in`.mellavo.admon.model.adUnitModel.AdUnitRv

/**
 * The platform side of the mediation, implemented by AndroidMaxPlatform.
 */
interface MaxPlatform {
    /**
     * Defaults declared here apply to calls made through the interface type. An implementing
     * override inherits them and may not restate them, so changing a default changes every such
     * caller.
     */
    fun initialize(testAdUnits: List<String>? = null)
    fun initializeAmazon(appId: String)
    fun updateUserIdentifier(syncId: String)
    fun hasUserConsent(): Boolean
    fun isDoNotSell(): Boolean
    fun grantConsent()
    fun revokeConsent()
    fun showMediationDebugger()
    fun bannerCreateAdView(adUnit: AdUnitBanner, isTrack: Boolean = false, isCenter: Boolean = false, isTestAd: Boolean = false): Boolean
    fun bannerLoad(adUnit: AdUnitBanner, isTrack: Boolean = false, isCenter: Boolean = false, isTestAd: Boolean = false): Boolean
    fun bannerSetDynamicBids(adUnit: AdUnitBanner, key: String?, value: String?, isTrack: Boolean = false, isCenter: Boolean = false): Boolean
    fun bannerShow(adUnit: AdUnitBanner, isTrack: Boolean = false, isCenter: Boolean = false, position: String = ""): Boolean
    fun bannerHide(adUnit: AdUnitBanner, isTrack: Boolean = false, isCenter: Boolean = false): Boolean
    fun bannerAdjustHeight(adUnit: AdUnitBanner, height: Double, gravity: Int, scale: Double, networkName: String, waterfallName: String, isTrack: Boolean = false, isCenter: Boolean = false)
    fun bannerChangePosition(adUnit: AdUnitBanner, isTrack: Boolean = false, isCenter: Boolean = false)
    fun bannerStopAutoRefresh(adUnit: AdUnitBanner)
    fun bannerShowOverlay(isTrack: Boolean = false, position: String = "")
    fun bannerHideOverlay(isTrack: Boolean = false, position: String = "")
    fun bannerSwitchAttachedActivity(isTrack: Boolean = false): Boolean
    /**
     * The value is nullable, so a name can stay in the map with no ad unit, matching the nullable
     * values of getBannerNameToAdUnitMap.
     */
    fun updateBannerNameToAdUnitMap(name: String, adUnit: AdUnitBanner?)
    fun updateBannerAdUnitIdToNameMap(adUnitId: String, name: String)
    /**
     * Lookup by id returns the general AdUnit type, while lookup by name returns AdUnitBanner. A
     * caller that needs banner members from an id goes through getBannerNameForAdUnitId and then
     * getBannerAdUnitForName.
     */
    fun getBannerAdUnitForAdUnitId(adUnitId: String): AdUnit?
    fun getBannerNameForAdUnitId(adUnitId: String): String?
    fun getBannerAdUnitForName(name: String): AdUnitBanner?
    fun getFlutterAdUnit(adUnitId: String): AdUnitBanner?
    fun getBannerNameToAdUnitMap(): HashMap<String, AdUnitBanner?>
    fun getBannerNumberOfAdUnitsInitialised(): Int
    fun getBannerAdUnitWithNullAdView(): AdUnitBanner?
    fun interstitialCreateAdObj(adUnit: AdUnitIt)
    fun interstitialLoad(adUnit: AdUnitIt, isTestAd: Boolean = false): Boolean
    fun interstitialSetDynamicBids(adUnit: AdUnitIt, key: String?, value: String?, isTestAd: Boolean = false): Boolean
    fun interstitialIsReady(adUnit: AdUnitIt): Boolean
    fun interstitialShow(adUnit: AdUnitIt): Boolean
    fun interstitialDestroy(adUnit: AdUnitIt)
    fun updateInterstitialNameToAdUnitMap(name: String, adUnit: AdUnitIt?)
    fun updateInterstitialAdUnitIdToNameMap(adUnitId: String, name: String)
    fun getInterstitialAdUnitForAdUnitId(adUnitId: String): AdUnit?
    fun getInterstitialNameForAdUnitId(adUnitId: String): String?
    fun getInterstitialAdUnitForName(name: String): AdUnitIt?
    fun getInterstitialNameToAdUnitMap(): HashMap<String, AdUnitIt?>
    fun getInterstitialNumberOfAdUnitsInitialised(): Int
    fun getInterstitialAdUnitWithNullAdObj(): AdUnitIt?
    fun getInterstitialAdUnitWithLastInitializedAdObj(): AdUnitIt?
    fun getInterstitialInitializedPlacementNames(): List<String>
    fun videoCreateAdObj(adUnit: AdUnitRv)
    fun videoLoad(adUnit: AdUnitRv, isTestAd: Boolean = false): Boolean
    fun videoSetDynamicBids(adUnit: AdUnitRv, key: String?, value: String?, isTestAd: Boolean = false): Boolean
    fun videoIsReady(adUnit: AdUnitRv): Boolean
    fun videoShow(adUnit: AdUnitRv): Boolean
    fun videoDestroy(adUnit: AdUnitRv)
    fun updateVideoNameToAdUnitMap(name: String, adUnit: AdUnitRv?)
    fun updateVideoAdUnitIdToNameMap(adUnitId: String, name: String)
    fun getVideoAdUnitForAdUnitId(adUnitId: String): AdUnit?
    fun getVideoNameForAdUnitId(adUnitId: String): String?
    fun getVideoAdUnitForName(name: String): AdUnitRv?
    fun getVideoNameToAdUnitMap(): HashMap<String, AdUnitRv?>
    fun getVideoNumberOfAdUnitsInitialised(): Int
    fun getVideoInitializedPlacementNames(): List<String>
    /**
     * App open has no test-ad flag, dynamic bids, destroy or initialized-count calls, unlike the
     * interstitial and video formats.
     */
    fun appOpenCreateAdObj(adUnit: AdUnitAo)
    fun appOpenLoad(adUnit: AdUnitAo): Boolean
    fun appOpenIsReady(adUnit: AdUnitAo): Boolean
    fun appOpenShow(adUnit: AdUnitAo): Boolean
    fun updateAppOpenNameToAdUnitMap(name: String, adUnit: AdUnitAo?)
    fun updateAppOpenAdUnitIdToNameMap(adUnitId: String, name: String)
    fun getAppOpenAdUnitForAdUnitId(adUnitId: String): AdUnit?
    fun getAppOpenNameForAdUnitId(adUnitId: String): String?
    fun getAppOpenAdUnitForName(name: String): AdUnitAo?
    fun getAppOpenNameToAdUnitMap(): HashMap<String, AdUnitAo?>
}

/**
 * Each call constructs a new AndroidMaxPlatform, unlike the single lazy audioPlatform, so callers
 * that keep one returned instance stay on the same object.
 */
fun getMaxPlatform(): MaxPlatform = AndroidMaxPlatform()
