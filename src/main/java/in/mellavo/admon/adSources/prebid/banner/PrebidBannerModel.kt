/*
 * Drives one named banner unit on PrebidPlatform: the first load creates the platform banner view
 * with this object as its listener, and every load sets a bid floor and requests a bid. Platform
 * callbacks arrive keyed by ad unit id and are forwarded to the controller under the name this
 * model was built with. Hiding is a plain visibility change, while showing depends on the view
 * having been created.
 */
package `in`.mellavo.admon.adSources.prebid.banner

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adSources.prebid.PrebidBannerListener
import `in`.mellavo.admon.adSources.prebid.PrebidPlatform
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.Logger

class PrebidBannerModel(
    private val bannerController: PrebidBannerController,
    private val adUnitName: String
) : PrebidBannerListener {
    /**
     * Set only after createBannerView returns without throwing; the view is created once, so the
     * refresh interval chosen on the first load stays in effect even if the auto-refresh setting
     * changes later.
     */
    private var isViewCreated = false

    override fun onAdClicked(adUnitId: String) {
        Logger.d("Feature:", "PrebidBannerModel: onAdClicked adUnitId=$adUnitId adUnitName=$adUnitName")
        bannerController.onAdClicked(adUnitName)
    }

    /**
     * A close is only logged; the controller is not notified.
     */
    override fun onAdClosed(adUnitId: String) {
        Logger.d("Mediation:", "PrebidBannerModel: banner closed $adUnitId adUnitName=$adUnitName")
    }

    override fun onAdDisplayed(adUnitId: String, cpm: Double) {
        Logger.d("Mediation:", "PrebidBannerModel: banner displayed $adUnitId adUnitName=$adUnitName")
        bannerController.onAdDisplayed(adUnitName, cpm)
    }

    override fun onAdFailed(adUnitId: String, error: String) {
        Logger.d("Feature:", "PrebidBannerModel: onAdFailed adUnitId=$adUnitId error=$error adUnitName=$adUnitName")
        bannerController.onAdFailedToLoad(adUnitName, error)
    }

    override fun onAdLoaded(adUnitId: String, cpm: Double) {
        Logger.d("Feature:", "PrebidBannerModel: onAdLoaded adUnitId=$adUnitId cpm=$cpm adUnitName=$adUnitName")
        // Bid response data is read from the platform for this id at load time and passed up with
        // the cpm.
        val responseData = PrebidPlatform.getBidResponseData(adUnitId)
        bannerController.onAdLoaded(adUnitName, cpm, responseData)
    }

    fun hideBannerAd(adUnitId: String) {
        PrebidPlatform.setBannerVisibility(adUnitId, false)
    }

    fun loadBannerAd(adUnit: AdUnit, shouldAutoRefreshBanners: Boolean): Boolean {
        return try {
            val adUnitId = adUnit.adUnitId
            if (!isViewCreated) {
                Logger.d("Feature:", "PrebidBannerModel: creating banner view for $adUnitName")
                // Uses the runtime reload interval only when auto-refresh is on and a prebid
                // manager with runtimes exists; otherwise 0 is passed.
                val dataBaseInterval = if (shouldAutoRefreshBanners) {
                    AdmonMediation.instance.featureController.prebidManager?.prebidRuntimes?.reloadInterval ?: 0
                } else {
                    0
                }
                PrebidPlatform.createBannerView(adUnitId, adUnitName, this, dataBaseInterval)
                isViewCreated = true
            }
            // The fallback applies when there is no prebid manager or no resolved floor; the floor
            // is stored on the ad unit as its Float string, so 0.0005f is recorded as "5.0E-4".
            val bidFloor = AdmonMediation.instance.featureController.prebidManager?.resolvedBidFloor ?: 0.0005f
            adUnit.cpmFloor = bidFloor.toString()
            PrebidPlatform.loadBannerAd(adUnitId, bidFloor)
            // True means the load was requested; the result arrives through onAdLoaded or
            // onAdFailed.
            true
        } catch (e: Exception) {
            Logger.e("Feature:", "PrebidBannerModel: loadBannerAd exception", e)
            false
        }
    }

    fun showBannerAd(adUnitId: String): Boolean {
        // Calling show before any load has created the view returns false without calling the
        // platform.
        if (!isViewCreated) return false
        return PrebidPlatform.showBannerAd(adUnitId)
    }
}
