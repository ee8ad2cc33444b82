/*
 * Adapts the shared MaxPlatform interface to Android by forwarding each call to Kotlin objects for
 * the controller, the Amazon network and each ad format: banners, interstitials, rewarded videos
 * and app-open ads. The class keeps no fields, so all instances share the state held in those
 * objects, including each format's name and ad-unit-id maps. For each format the calls follow one
 * shape: create the ad view or object, load it, optionally set dynamic bids, check readiness, then
 * show and hide or destroy. Boolean results pass back unchanged. The map update and lookup methods
 * let shared code translate between placement names, ad unit ids and ad unit models.
 */
package `in`.mellavo.admon

import `in`.mellavo.admon.mediation.max.AndroidMaxController
import `in`.mellavo.admon.mediation.max.model.AndroidMaxAppOpen
import `in`.mellavo.admon.mediation.max.model.AndroidMaxBanners
import `in`.mellavo.admon.mediation.max.model.AndroidMaxInterstitials
import `in`.mellavo.admon.mediation.max.model.AndroidMaxRewardedVideos
import `in`.mellavo.admon.mediation.max.network.AndroidMaxAmazon
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitAo
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.model.adUnitModel.AdUnitIt
import `in`.mellavo.admon.model.adUnitModel.AdUnitRv

/**
 * Holds no state of its own, so creating several instances changes nothing; every call reaches the
 * same singleton objects.
 */
class AndroidMaxPlatform : MaxPlatform {
    /**
     * testAdUnits may be null and is handed to AndroidMaxController as is.
     */
    override fun initialize(testAdUnits: List<String>?) {
        AndroidMaxController.initialize(testAdUnits)
    }

    /**
     * Amazon setup goes to AndroidMaxAmazon through its own entry point rather than through the
     * controller.
     */
    override fun initializeAmazon(appId: String) {
        AndroidMaxAmazon.initializeAmazon(appId)
    }

    override fun updateUserIdentifier(syncId: String) {
        AndroidMaxController.updateUserIdentifier(syncId)
    }

    /**
     * Consent and do-not-sell state are read and changed only through AndroidMaxController; this
     * class caches none of it.
     */
    override fun hasUserConsent(): Boolean {
        return AndroidMaxController.hasUserConsent()
    }

    override fun isDoNotSell(): Boolean {
        return AndroidMaxController.isDoNotSell()
    }

    override fun grantConsent() {
        AndroidMaxController.grantConsent()
    }

    override fun revokeConsent() {
        AndroidMaxController.revokeConsent()
    }

    override fun showMediationDebugger() {
        AndroidMaxController.showMediationDebugger()
    }

    /**
     * isTestAd is accepted for the interface, but only adUnit, isTrack and isCenter reach
     * AndroidMaxBanners.createAdView.
     */
    override fun bannerCreateAdView(adUnit: AdUnitBanner, isTrack: Boolean, isCenter: Boolean, isTestAd: Boolean): Boolean {
        return AndroidMaxBanners.createAdView(adUnit, isTrack, isCenter)
    }

    /**
     * Unlike createAdView, the banner load call also receives isTestAd.
     */
    override fun bannerLoad(adUnit: AdUnitBanner, isTrack: Boolean, isCenter: Boolean, isTestAd: Boolean): Boolean {
        return AndroidMaxBanners.load(adUnit, isTrack, isCenter, isTestAd)
    }

    /**
     * key and value may be null; they pass through together with the banner flags.
     */
    override fun bannerSetDynamicBids(adUnit: AdUnitBanner, key: String?, value: String?, isTrack: Boolean, isCenter: Boolean): Boolean {
        return AndroidMaxBanners.setDynamicBids(adUnit, key, value, isTrack, isCenter)
    }

    /**
     * position is not forwarded; show receives only the unit and the two flags.
     */
    override fun bannerShow(adUnit: AdUnitBanner, isTrack: Boolean, isCenter: Boolean, position: String): Boolean {
        return AndroidMaxBanners.show(adUnit, isTrack, isCenter)
    }

    /**
     * hide receives adUnit and isTrack only, so isCenter has no effect here.
     */
    override fun bannerHide(adUnit: AdUnitBanner, isTrack: Boolean, isCenter: Boolean): Boolean {
        return AndroidMaxBanners.hide(adUnit, isTrack)
    }

    /**
     * The sizing, gravity and network details are neither stored nor forwarded.
     */
    override fun bannerAdjustHeight(adUnit: AdUnitBanner, height: Double, gravity: Int, scale: Double, networkName: String, waterfallName: String, isTrack: Boolean, isCenter: Boolean) {
        // No-op in Android
    }

    override fun bannerChangePosition(adUnit: AdUnitBanner, isTrack: Boolean, isCenter: Boolean) {
        AndroidMaxBanners.changePosition(adUnit, isTrack, isCenter)
    }

    override fun bannerStopAutoRefresh(adUnit: AdUnitBanner) {
        AndroidMaxBanners.stopAutoRefresh(adUnit)
    }

    /**
     * Overlay calls take isTrack and a position string rather than a particular ad unit.
     */
    override fun bannerShowOverlay(isTrack: Boolean, position: String) {
        AndroidMaxBanners.showOverlay(isTrack, position)
    }

    override fun bannerHideOverlay(isTrack: Boolean, position: String) {
        AndroidMaxBanners.hideOverlay(isTrack, position)
    }

    override fun bannerSwitchAttachedActivity(isTrack: Boolean): Boolean {
        return AndroidMaxBanners.switchAttachedActivity(isTrack)
    }

    /**
     * A null adUnit is passed on as is, which is why the name maps are typed with nullable values.
     */
    override fun updateBannerNameToAdUnitMap(name: String, adUnit: AdUnitBanner?) {
        AndroidMaxBanners.updateNameToAdUnitMap(name, adUnit)
    }

    /**
     * Records which placement name an ad unit id belongs to, the reverse direction of the
     * name-to-unit map.
     */
    override fun updateBannerAdUnitIdToNameMap(adUnitId: String, name: String) {
        AndroidMaxBanners.updateAdUnitIdToNameMap(adUnitId, name)
    }

    /**
     * Returns the general AdUnit type, while the lookup by name returns AdUnitBanner.
     */
    override fun getBannerAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return AndroidMaxBanners.getAdUnitForAdUnitId(adUnitId)
    }

    override fun getBannerNameForAdUnitId(adUnitId: String): String? {
        return AndroidMaxBanners.getNameForAdUnitId(adUnitId)
    }

    override fun getBannerAdUnitForName(name: String): AdUnitBanner? {
        return AndroidMaxBanners.getAdUnitForName(name)
    }

    /**
     * adUnitId is ignored, because AndroidMaxBanners.getFlutterAdUnit takes no argument.
     */
    override fun getFlutterAdUnit(adUnitId: String): AdUnitBanner? {
        return AndroidMaxBanners.getFlutterAdUnit()
    }

    /**
     * Reads the nameToAdUnitMap property of AndroidMaxBanners directly.
     */
    override fun getBannerNameToAdUnitMap(): HashMap<String, AdUnitBanner?> {
        return AndroidMaxBanners.nameToAdUnitMap
    }

    override fun getBannerNumberOfAdUnitsInitialised(): Int {
        return AndroidMaxBanners.getNumberOfAdUnitsInitialised()
    }

    override fun getBannerAdUnitWithNullAdView(): AdUnitBanner? {
        return AndroidMaxBanners.getAdUnitWithNullAdView()
    }

    /**
     * Returns nothing, unlike load and show, which report a Boolean.
     */
    override fun interstitialCreateAdObj(adUnit: AdUnitIt) {
        AndroidMaxInterstitials.createAdObj(adUnit)
    }

    override fun interstitialLoad(adUnit: AdUnitIt, isTestAd: Boolean): Boolean {
        return AndroidMaxInterstitials.load(adUnit, isTestAd)
    }

    override fun interstitialSetDynamicBids(adUnit: AdUnitIt, key: String?, value: String?, isTestAd: Boolean): Boolean {
        return AndroidMaxInterstitials.setDynamicBids(adUnit, key, value, isTestAd)
    }

    /**
     * Callers can check readiness before calling show; both results come straight from
     * AndroidMaxInterstitials.
     */
    override fun interstitialIsReady(adUnit: AdUnitIt): Boolean {
        return AndroidMaxInterstitials.isReady(adUnit)
    }

    override fun interstitialShow(adUnit: AdUnitIt): Boolean {
        return AndroidMaxInterstitials.show(adUnit)
    }

    override fun interstitialDestroy(adUnit: AdUnitIt) {
        AndroidMaxInterstitials.destroy(adUnit)
    }

    override fun updateInterstitialNameToAdUnitMap(name: String, adUnit: AdUnitIt?) {
        AndroidMaxInterstitials.updateNameToAdUnitMap(name, adUnit)
    }

    override fun updateInterstitialAdUnitIdToNameMap(adUnitId: String, name: String) {
        AndroidMaxInterstitials.updateAdUnitIdToNameMap(adUnitId, name)
    }

    override fun getInterstitialAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return AndroidMaxInterstitials.getAdUnitForAdUnitId(adUnitId)
    }

    override fun getInterstitialNameForAdUnitId(adUnitId: String): String? {
        return AndroidMaxInterstitials.getNameForAdUnitId(adUnitId)
    }

    override fun getInterstitialAdUnitForName(name: String): AdUnitIt? {
        return AndroidMaxInterstitials.getAdUnitForName(name)
    }

    override fun getInterstitialNameToAdUnitMap(): HashMap<String, AdUnitIt?> {
        return AndroidMaxInterstitials.nameToAdUnitMap
    }

    override fun getInterstitialNumberOfAdUnitsInitialised(): Int {
        return AndroidMaxInterstitials.getNumberOfAdUnitsInitialised()
    }

    override fun getInterstitialAdUnitWithNullAdObj(): AdUnitIt? {
        return AndroidMaxInterstitials.getAdUnitWithNullAdObj()
    }

    /**
     * This lookup and the null-object lookup exist only for interstitials; rewarded videos and
     * app-open ads have no equivalent here.
     */
    override fun getInterstitialAdUnitWithLastInitializedAdObj(): AdUnitIt? {
        return AndroidMaxInterstitials.getAdUnitWithLastInitializedAdObj()
    }

    override fun getInterstitialInitializedPlacementNames(): List<String> {
        return AndroidMaxInterstitials.getInitializedPlacementNames()
    }

    override fun videoCreateAdObj(adUnit: AdUnitRv) {
        AndroidMaxRewardedVideos.createAdObj(adUnit)
    }

    override fun videoLoad(adUnit: AdUnitRv, isTestAd: Boolean): Boolean {
        return AndroidMaxRewardedVideos.load(adUnit, isTestAd)
    }

    override fun videoSetDynamicBids(adUnit: AdUnitRv, key: String?, value: String?, isTestAd: Boolean): Boolean {
        // Rewarded videos use a method named videoSetDynamicBids on their object, while the other
        // formats use setDynamicBids.
        return AndroidMaxRewardedVideos.videoSetDynamicBids(adUnit, key, value, isTestAd)
    }

    override fun videoIsReady(adUnit: AdUnitRv): Boolean {
        return AndroidMaxRewardedVideos.isReady(adUnit)
    }

    override fun videoShow(adUnit: AdUnitRv): Boolean {
        return AndroidMaxRewardedVideos.show(adUnit)
    }

    override fun videoDestroy(adUnit: AdUnitRv) {
        AndroidMaxRewardedVideos.destroy(adUnit)
    }

    override fun updateVideoNameToAdUnitMap(name: String, adUnit: AdUnitRv?) {
        AndroidMaxRewardedVideos.updateNameToAdUnitMap(name, adUnit)
    }

    override fun updateVideoAdUnitIdToNameMap(adUnitId: String, name: String) {
        AndroidMaxRewardedVideos.updateAdUnitIdToNameMap(adUnitId, name)
    }

    override fun getVideoAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return AndroidMaxRewardedVideos.getAdUnitForAdUnitId(adUnitId)
    }

    override fun getVideoNameForAdUnitId(adUnitId: String): String? {
        return AndroidMaxRewardedVideos.getNameForAdUnitId(adUnitId)
    }

    override fun getVideoAdUnitForName(name: String): AdUnitRv? {
        return AndroidMaxRewardedVideos.getAdUnitForName(name)
    }

    /**
     * Goes through getNameToAdUnitMap() instead of the property read used for banners,
     * interstitials and app-open ads.
     */
    override fun getVideoNameToAdUnitMap(): HashMap<String, AdUnitRv?> {
        return AndroidMaxRewardedVideos.getNameToAdUnitMap()
    }

    /**
     * The rewarded-video object names this count getVideoNumberOfAdUnitsInitialised rather than
     * getNumberOfAdUnitsInitialised.
     */
    override fun getVideoNumberOfAdUnitsInitialised(): Int {
        return AndroidMaxRewardedVideos.getVideoNumberOfAdUnitsInitialised()
    }

    override fun getVideoInitializedPlacementNames(): List<String> {
        return AndroidMaxRewardedVideos.getInitializedPlacementNames()
    }

    /**
     * App-open ads have no test-ad flag, dynamic bids, destroy, count or placement-name calls in
     * this interface.
     */
    override fun appOpenCreateAdObj(adUnit: AdUnitAo) {
        AndroidMaxAppOpen.createAdObj(adUnit)
    }

    override fun appOpenLoad(adUnit: AdUnitAo): Boolean {
        return AndroidMaxAppOpen.load(adUnit)
    }

    override fun appOpenIsReady(adUnit: AdUnitAo): Boolean {
        return AndroidMaxAppOpen.isReady(adUnit)
    }

    override fun appOpenShow(adUnit: AdUnitAo): Boolean {
        return AndroidMaxAppOpen.show(adUnit)
    }

    override fun updateAppOpenNameToAdUnitMap(name: String, adUnit: AdUnitAo?) {
        AndroidMaxAppOpen.updateNameToAdUnitMap(name, adUnit)
    }

    override fun updateAppOpenAdUnitIdToNameMap(adUnitId: String, name: String) {
        AndroidMaxAppOpen.updateAdUnitIdToNameMap(adUnitId, name)
    }

    override fun getAppOpenAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return AndroidMaxAppOpen.getAdUnitForAdUnitId(adUnitId)
    }

    override fun getAppOpenNameForAdUnitId(adUnitId: String): String? {
        return AndroidMaxAppOpen.getNameForAdUnitId(adUnitId)
    }

    override fun getAppOpenAdUnitForName(name: String): AdUnitAo? {
        return AndroidMaxAppOpen.getAdUnitForName(name)
    }

    override fun getAppOpenNameToAdUnitMap(): HashMap<String, AdUnitAo?> {
        return AndroidMaxAppOpen.nameToAdUnitMap
    }
}
