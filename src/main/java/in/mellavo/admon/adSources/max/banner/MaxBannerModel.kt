/*
 * Wraps one MaxAdView for a single ad-unit name. It creates the view on the host activity at first
 * load, loads it directly or through Amazon bid collection, shows or hides it, and moves it
 * between activities. All view work is posted to the host activity's UI thread, so the public
 * methods return before the view changes. A loaded ad is kept hidden with refresh stopped until
 * showBannerAd makes it visible, while the SDK listener updates isLoaded and isCurrentlyBeingShown
 * and forwards every event to the controller. The host activity depends on the "_FL" name check
 * and on the shared flutter-activity flag.
 */
package `in`.mellavo.admon.adSources.max.banner

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.adSources.max.MaxAds
import `in`.mellavo.admon.adSources.max.MaxFunctionality
import `in`.mellavo.admon.adSources.max.MaxRevenueListener
import `in`.mellavo.admon.adSources.max.networks.MaxMediationAPS
import `in`.mellavo.admon.adSources.max.networks.MaxMediationAPSBanners
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.Logger

class MaxBannerModel(
    private val bannerController: MaxBannerController,
    private val maxAds: MaxAds,
    private val adUnitName: String
) {
    /**
     * Attached to the ad view when it is created, so revenue events are reported under this
     * ad-unit name.
     */
    private val revenueListener: MaxRevenueListener = MaxRevenueListener(maxAds, adUnitName)
    private var isLoaded = false
    /**
     * Written inside UI-thread runnables and read from the calling thread, for example in the null
     * check in showBannerAd.
     */
    @Volatile
    private var primaryAdView: MaxAdView? = null
    private var isCurrentlyBeingShown = false
    private var isFlutterBanner = false
    /**
     * A new listener is built for each created view; each callback updates local state, where it
     * has any, before forwarding to the controller.
     */
    private fun getBannerCallbacks(): MaxAdViewAdListener {
        return object : MaxAdViewAdListener {
            override fun onAdExpanded(ad: MaxAd) {
                Logger.d("MultiMediation:", "banner: maxBannerModel: onAdExpanded")
                val adData = MaxFunctionality.getAdInfoFromAdObj(ad)
                bannerController.onAdOpened(adUnitName, adData)
            }

            override fun onAdCollapsed(ad: MaxAd) {
                Logger.d("MultiMediation:", "banner: maxBannerModel: onAdCollapsed")
                isCurrentlyBeingShown = false
                bannerController.onAdClosed(adUnitName)
            }

            override fun onAdLoaded(ad: MaxAd) {
                Logger.d("MultiMediation:", "banner: maxBannerModel: onAdLoaded $adUnitName")
                // A newly loaded ad is forced hidden with refresh stopped, so it stays invisible
                // until showBannerAd is called; hideBannerAd repeats this on the UI thread.
                primaryAdView?.visibility = View.GONE
                primaryAdView?.stopAutoRefresh()
                hideBannerAd()
                isLoaded = true
                val adData = MaxFunctionality.getAdInfoFromAdObj(ad)
                bannerController.onAdLoaded(adUnitName, adData, ad.revenue)
            }

            override fun onAdDisplayed(ad: MaxAd) {
                Logger.d("MultiMediation:", "maxBannerModel: onAdDisplayed:")
                isCurrentlyBeingShown = true
                val adData = MaxFunctionality.getAdInfoFromAdObj(ad)
                bannerController.onAdImpression(adUnitName, adData, ad.revenue)
            }

            override fun onAdHidden(ad: MaxAd) {
                Logger.d("MultiMediation:", "banner: maxBannerModel: onAdHidden")
                isCurrentlyBeingShown = false
                bannerController.onAdClosed(adUnitName)
            }

            override fun onAdClicked(ad: MaxAd) {
                Logger.d("MultiMediation:", "banner: maxBannerModel: onAdClicked")
                bannerController.onAdClicked(adUnitName)
            }

            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                Logger.d(
                    "MultiMediation:",
                    "banner: maxBannerModel: onAdLoadFailed: $adUnitName error:" + error.message
                )
                // Clears isLoaded, so showBannerAd and isAdAvailable report false until a later
                // load succeeds.
                isLoaded = false
                bannerController.onAdFailedToLoad(adUnitName, error.message)
            }

            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                // Wrapped so that an exception while forwarding is logged rather than thrown back
                // into the SDK callback.
                try {
                    Logger.d("MultiMediation:", "max: banner: onAdDisplayFailed: " + error.message)
                    bannerController.onAdDisplayFailed(adUnitName, error.message)
                } catch (e: Exception) {
                    AdmonMediation.instance.admonConfig.logException(e)
                }
            }
        }
    }

    // Flutter banners always live in the flutter activity
    private val hostActivity: Activity?
        get() = if (!isFlutterBanner && !MaxFunctionality.shouldUseFlutterActivityForBanners()) {
            // Chosen only when this is not a flutter banner and the shared flag is off; any other
            // combination takes flutterActivity. The getter runs on each access, so a flag change
            // redirects later calls to the other activity.
            AdmonMediationSettings.instance.activity
        } else {
            AdmonMediationSettings.instance.flutterActivity
        }

    fun hideBannerAd() {
        // With no host activity set, nothing is hidden and the call returns without effect.
        hostActivity?.runOnUiThread {
            if (isFlutterBanner) {
                Logger.d("MultiMediation:", "bannerController: flutterBanner: going to hide")
            }
            primaryAdView?.visibility = View.GONE
            primaryAdView?.stopAutoRefresh()
        } ?: return
    }

    val isBannerLoaded: Boolean
        get() = isLoaded

    fun loadBannerAd(adUnit: AdUnit?, autoRefresh: Boolean): Boolean {
        return try {
            if (adUnit == null) {
                Logger.d("MultiMediation:", "banner: adUnitId is empty, returning. : $adUnitName")
                return false
            }
            // Must be set before hostActivity is read below, because the getter depends on it; a
            // name such as BANNER_FL always resolves to flutterActivity, whatever the shared flag
            // says.
            isFlutterBanner =
                adUnit.name.contains("_FL")
            if (isFlutterBanner) {
                Logger.d("MultiMediation:", "bannerController: flutterBanner: going to load flutter adUnit")
            }
            // Returns false when the chosen activity is null; otherwise the load runs in the
            // posted runnable, and true is returned without waiting for an ad.
            val context = hostActivity ?: return false
            context.runOnUiThread(Runnable {
                // The view is created only once per model and is bound to the activity current at
                // that moment; later loads reuse it.
                if (primaryAdView == null) {
                    createBannerAdView(adUnit.adUnitId, context)
                }
                // The ceil and floor parameters are set before loadAd or the bid request, so they
                // apply to this request.
                checkAndSetCeilFloor(adUnit)
                // Refresh is stopped before the new request and restarted below only when
                // autoRefresh is true.
                primaryAdView?.stopAutoRefresh()
                val maxMediationAPS = MaxMediationAPS.getInstance()
                // When Amazon banner ads are enabled, the view is handed to getAmazonBannerBids
                // and is not loaded directly here; the placement is set on both paths.
                if (maxMediationAPS.isAmazonBannerAdsEnabled && primaryAdView != null) {
                    Logger.d(
                        "MultiMediation:",
                        "banner: maxBannerModel: APS enabled, loading APS bids: $adUnitName"
                    )
                    primaryAdView?.placement = adUnitName
                    val amazonBannerAds = MaxMediationAPSBanners.getInstance()
                    amazonBannerAds.getAmazonBannerBids(primaryAdView!!)
                } else {
                    primaryAdView?.placement = adUnitName
                    primaryAdView?.loadAd()
                }
                if (autoRefresh) {
                    primaryAdView?.startAutoRefresh()
                } else {
                    primaryAdView?.stopAutoRefresh()
                }
                if (isFlutterBanner) {
                    Logger.d("MultiMediation:", "bannerController: flutterBanner: after actual load")
                }
            })
            true
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
            false
        }
    }

    fun showBannerAd(autoRefresh: Boolean): Boolean {
        if (isFlutterBanner) {
            Logger.d("MultiMediation:", "flutterBanners: show reached max native")
        }
        Logger.d("MultiMediation:", "banner: maxBannerModel: showCall: $adUnitName")
        // Needs both a created view and a successful load; otherwise the method returns false
        // without touching the view.
        if (primaryAdView != null && isLoaded) {
            try {
                val context = hostActivity ?: return false
                context.runOnUiThread {
                    try {
                        if (isFlutterBanner) {
                            Logger.d("MultiMediation:", "flutterBanners: final show")
                            if (primaryAdView != null) {
                                // For flutter banners, a detached view is removed from any old
                                // parent and re-added to the activity's content root, because
                                // addView throws for a child that still has a parent.
                                val attachedToWindow = primaryAdView!!.isAttachedToWindow
                                if (!attachedToWindow) {
                                    Logger.d("MultiMediation:", "flutterBanners: ad view not attached")
                                    val parent = primaryAdView?.parent as? ViewGroup
                                    parent?.removeView(primaryAdView)
                                    context.findViewById<ViewGroup>(android.R.id.content)!!.addView(primaryAdView)
                                }
                            }
                        }
                        primaryAdView?.visibility = View.VISIBLE
                        // Flutter banners always refresh when shown; other banners refresh only
                        // when autoRefresh is true.
                        if (!autoRefresh && !isFlutterBanner) {
                            primaryAdView?.stopAutoRefresh()
                        } else {
                            primaryAdView?.startAutoRefresh()
                        }
                    } catch (e: Exception) {
                        Logger.d("MultiMediation:", "flutterBanners: exception $e")
                        AdmonMediation.instance.admonConfig.logException(e)
                    }
                }
                // True means the show was posted; exceptions inside the runnable are only logged
                // and do not change this result.
                return true
            } catch (e: Exception) {
                Logger.d("MultiMediation:", "flutterBanners: exception $e")
                AdmonMediation.instance.admonConfig.logException(e)
            }
        }
        return false
    }

    private fun checkAndSetCeilFloor(adUnit: AdUnit) {
        try {
            // Unset bounds get fixed strings: ceilType no_ceil gives 1000.0 and floorType no_floor
            // gives 0.0. Any other type passes the unit's own cpmCeil or cpmFloor string through
            // unchanged.
            val cpmCeil = if (adUnit.ceilType.equals("no_ceil")) "1000.0" else adUnit.cpmCeil
            val cpmFloor = if (adUnit.floorType.equals("no_floor")) "0.0" else adUnit.cpmFloor
            primaryAdView?.setExtraParameter("mCv4b", cpmCeil)
            primaryAdView?.setExtraParameter("jC7Fp", cpmFloor)
            Logger.d(
                "MultiMediation:", "banner: adUnit:" + adUnit.name + " FloorValueSet:" + cpmFloor + " CeilValueSet:" + cpmCeil
            )
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    private fun createBannerAdView(adUnitId: String, activity: Activity) {
        if(isFlutterBanner) {
            Logger.d("MultiMediation:", "bannerController: flutterBanner: creating flutter adUnit view");
        }
        Logger.d("MultiMediation:", "banner: maxBannerModel: creatingAdView: $adUnitName")
        // The view is created against the given activity, and the layout, placement and listeners
        // below are applied to this one instance for the life of the model.
        primaryAdView = MaxAdView(adUnitId, activity)
        primaryAdView!!.setBackgroundColor(
            activity.getResources().getColor(
                android.R.color.transparent, activity.getTheme()
            )
        )
        //EXTRA SETTINGS
        primaryAdView!!.setExtraParameter("adaptive_banner", "true")
        // Height is the adaptive banner height for this activity converted from dp to pixels,
        // while the width fills the parent.
        val adSize = MaxAdFormat.BANNER.getAdaptiveSize(activity)
        val heightPx = AppLovinSdkUtils.dpToPx(activity, adSize.height)
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            heightPx
        )
        // Top or bottom placement comes from config and is fixed when the view is created; later
        // config changes do not move an existing view.
        if (AdmonMediation.instance.admonConfig.mediationBannerPlacementAtTop()) {
            params.gravity = Gravity.TOP
        } else {
            params.gravity = Gravity.BOTTOM
        }
        primaryAdView!!.layoutParams = params
        // This is only called from the load runnable on the UI thread, so the runnable runs at
        // once and the view is attached before its listeners are set.
        activity.runOnUiThread {
            activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(
                primaryAdView
            )
        }

        val bannerCallbacks: MaxAdViewAdListener = getBannerCallbacks()
        if (primaryAdView != null) {
            primaryAdView!!.layoutParams = params
            primaryAdView!!.setListener(bannerCallbacks)
            primaryAdView!!.setRevenueListener(revenueListener)
            // Starts hidden; only showBannerAd sets it to VISIBLE.
            primaryAdView!!.setVisibility(View.GONE)
        }
    }

    fun switchAttachedActivity(flutter: Boolean): Boolean {
        // The shared flag is set before hostActivity is read, so the lookup returns the new
        // target; for a flutter banner the target stays flutterActivity either way.
        MaxFunctionality.setUseFlutterActivityForBanners(flutter)
        val activity = hostActivity ?: return false
        // With no view yet there is nothing to move, and that still counts as success; false is
        // returned only when the target activity is null.
        val adView = primaryAdView ?: return true
        activity.runOnUiThread {
            val newParent: ViewGroup = activity.findViewById(android.R.id.content)!!
            val oldParent = adView.parent as? ViewGroup
            // Identity comparison skips the move when the view already sits in the target content
            // root, so it is not removed and re-added.
            if (oldParent !== newParent) {
                oldParent?.removeView(adView)
                newParent.addView(adView)
            }
        }
        return true
    }
}
