/*
 * Adapts a double-banner setup to BannerAdModelInterface by splitting each call between two
 * collaborators and keeping no state of its own. Display and lifecycle actions (init, unit
 * updates, show, hide, position, pause) go to doubleBanners. Lookups, load timing and MAX ad
 * callbacks (loaded, failed, clicked, expanded, collapsed, revenue) go to maxDoubleBanners.
 */
package `in`.mellavo.admon.mediation.max.model.banner.doubleBanner

import `in`.mellavo.admon.feature.doubleBanners.DoubleBanners
import `in`.mellavo.admon.mediation.max.MaxAdInfo
import `in`.mellavo.admon.model.BannerAdModelInterface
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import java.util.HashMap

class DoubleBannerAdapter(private val doubleBanners: DoubleBanners, private val maxDoubleBanners: MaxDoubleBanners) :
    BannerAdModelInterface {
    /**
     * Only doubleBanners is told to initialise here; maxDoubleBanners gets no setup call from this
     * method.
     */
    override fun initialize() {
        doubleBanners.init()
    }

    /**
     * A getter rather than a stored value, so every read returns the current count from
     * maxDoubleBanners.
     */
    override val numberOfAdUnitsInitialised: Int
        get() = maxDoubleBanners.numberOfAdUnitsInitialised

    /**
     * Name-to-unit entries go to maxDoubleBanners, while updateAdUnit below sends placement
     * changes to doubleBanners instead.
     */
    override fun updateNameToAdUnitMap(name: String, adUnit: AdUnitBanner?) {
        maxDoubleBanners.updateNameToAdUnitMap(name, adUnit)
    }

    override fun updateAdUnit(placementName: String, adUnitIds: List<String>) {
        doubleBanners.updateAdUnit(placementName, adUnitIds)
    }

    override fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return maxDoubleBanners.getAdUnitForAdUnitId(adUnitId)
    }

    /**
     * The adUnit argument is ignored, so every unit, and null, gets the same single
     * adTimeSinceLoad value.
     */
    override fun getAdTimeSinceLoad(adUnit: AdUnit?): Long {
        return maxDoubleBanners.adTimeSinceLoad
    }

    /**
     * Read through on each access, so callers see whatever map maxDoubleBanners holds at that
     * moment.
     */
    override val nameToAdUnitMap: HashMap<String, AdUnitBanner?>
        get() = maxDoubleBanners.nameToAdUnitMap

    override fun getFlutterBannerAdUnit(adUnitId: String): AdUnitBanner? {
        return maxDoubleBanners.getFlutterBannerAdUnit(adUnitId)
    }

    override fun getNameForAdUnitId(adUnitId: String): String? {
        return maxDoubleBanners.getNameForAdUnitId(adUnitId)
    }

    /**
     * Only isFlutterBanner is forwarded; fromPrebid is not passed on.
     */
    override fun show(isFlutterBanner: Boolean, fromPrebid: Boolean): Boolean {
        return doubleBanners.show(isFlutterBanner)
    }

    override fun hide(isFlutterBanner: Boolean): Boolean {
        return doubleBanners.hide(isFlutterBanner)
    }

    /**
     * Only placementAtTop is forwarded; isFlutter is not passed on.
     */
    override fun changePosition(placementAtTop: Boolean, isFlutter: Boolean) {
        doubleBanners.changePosition(placementAtTop)
    }

    override fun handleBannerLoadResume() {
        maxDoubleBanners.handleBannerLoadResume()
    }

    override fun onAdLoaded(ad: MaxAdInfo) {
        maxDoubleBanners.onAdLoaded(ad)
    }

    override fun onAdLoadFailed(adUnitId: String, error: String) {
        maxDoubleBanners.onAdLoadFailed(adUnitId, error)
    }

    override fun onFlutterAdLoadFailed(adUnitId: String, error: String) {
        maxDoubleBanners.onFlutterAdLoadFailed(adUnitId, error)
    }

    override fun onAdDisplayFailed(ad: MaxAdInfo, error: String) {
        maxDoubleBanners.onAdDisplayFailed(ad, error)
    }

    override fun onAdClicked(ad: MaxAdInfo) {
        maxDoubleBanners.onAdClicked(ad)
    }

    override fun onAdExpanded(ad: MaxAdInfo) {
        maxDoubleBanners.onAdExpanded(ad)
    }

    override fun onAdCollapsed(ad: MaxAdInfo) {
        maxDoubleBanners.onAdCollapsed(ad)
    }

    override fun onAdRevenuePaid(ad: MaxAdInfo) {
        maxDoubleBanners.onAdRevenuePaid(ad)
    }

    /**
     * Pause goes to doubleBanners, but resume below goes to maxDoubleBanners.
     */
    override fun appPause() {
        doubleBanners.onAppPause()
    }

    /**
     * Resume does the same as handleBannerLoadResume and calls nothing on doubleBanners.
     */
    override fun appResume() {
        maxDoubleBanners.handleBannerLoadResume()
    }
}
