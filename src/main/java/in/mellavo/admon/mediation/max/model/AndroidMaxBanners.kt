/*
 * Creates and drives AppLovin MAX banner views along two paths: native banners are kept in maps
 * keyed by name and ad unit id, while a single Flutter banner is held through a weak reference.
 * createAdView must run before setDynamicBids, load, show, hide, changePosition or
 * stopAutoRefresh, since each of these first looks up the view and returns false or logs when it
 * is absent. All view changes are posted to the chosen activity's UI thread, so a true result
 * means the work was queued, not finished. The topMargin field is shared between the insets
 * listener that createAdView installs and changePosition.
 */
package `in`.mellavo.admon.mediation.max.model

import android.app.Activity
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewConfiguration
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.mediation.max.AndroidMaxController
import `in`.mellavo.admon.mediation.max.AndroidMaxFlutterController
import `in`.mellavo.admon.mediation.max.network.AndroidMaxAmazon
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import java.lang.ref.WeakReference

/**
 * @internal
 * Handles all the banner ad related functions
 */
internal object AndroidMaxBanners {

  // map name to banner ad units
  val nameToAdUnitMap = HashMap<String, AdUnitBanner?>()

  // map ad unit ids to names
  private val adUnitIdToNameMap = HashMap<String, String>()

  // map ad unit ids to banner views
  private val adUnitIdToViewMap = HashMap<String, MaxAdView>()

  /**
   * Set from the window's top system inset by the listener createAdView installs, or replaced by
   * the config's bannerTopMargin whenever that value isn't -1; changePosition reuses whatever
   * value was last stored.
   */
  private var topMargin: Int = 0
  // Flutter banner ad unit
  private var flutterAdUnit: AdUnitBanner? = null
  /**
   * Only one Flutter banner view exists at a time; once the view is collected, getFlutterAdView
   * returns null and every Flutter call fails as if no view had been created.
   */
  private var flutterAdUnitView: WeakReference<MaxAdView>? = null

  // Transparent clickable view placed over the banner to block touch input on it
  private var flutterBannerOverlayRef: WeakReference<View>? = null
  /**
   * A single overlay shared by all non-Flutter banners, because createAdView reuses it rather than
   * making one per ad unit.
   */
  private var bannerOverlayRef: WeakReference<View>? = null

  private fun getViewForAdUnitId(adUnitId: String): MaxAdView? {
    return adUnitIdToViewMap[adUnitId]
  }

  private fun getFlutterAdView() = flutterAdUnitView?.get()

  private fun getBannerOverlay(isFlutter: Boolean): View? {
    return if (isFlutter) {
      flutterBannerOverlayRef?.get()
    } else {
      bannerOverlayRef?.get()
    }
  }

  /**
   * Detaches the view from its old parent before adding it, because Android's addView throws if
   * the child already has a parent; nothing is done when the view is already a child of
   * targetRoot.
   */
  private fun attachViewToTargetRoot(view: View, targetRoot: ViewGroup) {
    val parent = view.parent as? ViewGroup
    if (parent == targetRoot) {
      return
    }
    parent?.removeView(view)
    targetRoot.addView(view)
  }

  fun getNameForAdUnitId(adUnitId: String): String? {
    return adUnitIdToNameMap[adUnitId]
  }

  fun getFlutterAdUnit(): AdUnitBanner? {
    return flutterAdUnit
  }

  fun getAdUnitForName(name: String): AdUnitBanner? {
    return nameToAdUnitMap[name]
  }

  /**
   * Two-step lookup from id to name to unit; it returns null when the id was never registered
   * through updateAdUnitIdToNameMap.
   */
  fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
    val name: String = getNameForAdUnitId(adUnitId) ?: return null
    return getAdUnitForName(name)
  }

  /**
   * Names are scanned in sorted order so the result is deterministic: if units named "b" and "a"
   * both lack a view, "a" wins. The return passes through the id-to-name map, so if the first
   * match's id has no name entry the method returns null at once instead of trying the next name.
   */
  fun getAdUnitWithNullAdView(): AdUnitBanner? {
    val keys = nameToAdUnitMap.keys.toMutableList()
    keys.sort()
    for (key in keys) {
      val adUnit = getAdUnitForName(key)
      if (adUnit != null && getViewForAdUnitId(adUnit.adUnitId) == null) {
        return getAdUnitForAdUnitId(adUnit.adUnitId) as AdUnitBanner?
      }
    }
    return getAdUnitForAdUnitId("") as AdUnitBanner?
  }

  /**
   * Counts the entries in the view map, i.e. non-Flutter banners that already have a view; the
   * Flutter banner is never counted.
   */
  fun getNumberOfAdUnitsInitialised(): Int {
    var numberOfInitializedAdUnits = 0
    try {
      for ((_, _) in adUnitIdToViewMap) {
        numberOfInitializedAdUnits += 1
      }
    } catch (exception: Exception) {
      Logger.e(
        "Mediation: Max:",
        "MaxMultipleBanners: Exception in calculating number of adUnits initialized",
        exception
      )
    }
    return numberOfInitializedAdUnits
  }

  /**
   * Writes the unit and reads it back. A null adUnit is still stored, but it is then logged as a
   * failed write.
   */
  fun updateNameToAdUnitMap(name: String, adUnit: AdUnitBanner?) {
    nameToAdUnitMap[name] = adUnit
    val storedAdUnit = nameToAdUnitMap[name]
    if (storedAdUnit == null || storedAdUnit !== adUnit) {
      Logger.e(
        "Mediation: Max:",
        "MaxBanners: Banner updateNameToAdUnitMap could not write to map"
      )
    }
  }

  /**
   * Logs when the read-back name is rejected by MediationUtil.isValidString or differs from the
   * one written.
   */
  fun updateAdUnitIdToNameMap(adUnitId: String, name: String) {
    adUnitIdToNameMap[adUnitId] = name
    val storedName = adUnitIdToNameMap[adUnitId]
    if (!MediationUtil.isValidString(storedName) || storedName != name) {
      Logger.e(
        "Mediation: Max:",
        "MaxBanners: Banner updateAdUnitIdToNameMap could not write to map"
      )
    }
  }

  private fun updateAdUnitIdToViewMap(adUnitId: String, adView: MaxAdView) {
    adUnitIdToViewMap[adUnitId] = adView
    if (adUnitIdToViewMap[adUnitId] !== adView) {
      Logger.e(
        "Mediation: Max:",
        "MaxBanners: Banner updateAdUnitIdToViewMap could not write to map"
      )
    }
  }

  /**
   * Returns false without touching anything when no view exists for the unit. Empty price and
   * floor strings are replaced with defaults, and each value is written as an extra parameter only
   * when MediationUtil.isValidString accepts it. For example, price "" and floor "2.5" become
   * "1000.0" and "2.5". The non-Flutter view is then stored again under its own id.
   */
  fun setDynamicBids(
    adUnit: AdUnitBanner,
    price: String?,
    floor: String?,
    disablePreCache: Boolean,
    isFlutter: Boolean
  ): Boolean {
    val tag = "Mediation: Max:"
    val deprecatedKeyword = if (isFlutter) "MaxFlutterBanners" else "MaxBanners"
    val adView = if (isFlutter) getFlutterAdView() else getViewForAdUnitId(adUnit.adUnitId)
    if (adView == null) {
      Logger.e(tag, "$deprecatedKeyword: adView not present for banner in set dynamic bids ${adUnit.name}")
      return false
    }

    // An empty floor becomes "0.0" and an empty price becomes "1000.0"; any other value, null
    // included, passes through unchanged.
    @Suppress("NAME_SHADOWING") val floor = if (floor == "") "0.0" else floor
    @Suppress("NAME_SHADOWING") val price = if (price == "") "1000.0" else price

    if (MediationUtil.isValidString(price)) {
      adView.setExtraParameter("mCv4b", price)
    }
    if (MediationUtil.isValidString(floor)) {
      adView.setExtraParameter("jC7Fp", floor)
    }
    if (disablePreCache) {
      adView.setExtraParameter("disable_precache", "true")
    }
    if (!isFlutter) {
      updateAdUnitIdToViewMap(adUnit.adUnitId, adView)
    }
    return true
  }

  /**
   * Fails when the view or the activity is missing. With Amazon bidding, loading is handed to
   * AndroidMaxAmazon.getAmazonBannerBids; otherwise auto-refresh is stopped before loadAd is
   * called. The auto-refresh state is then set after either path.
   */
  fun load(
    adUnit: AdUnitBanner,
    amazonBidding: Boolean,
    stopAutoRefreshOnLoad: Boolean,
    isFlutter: Boolean
  ): Boolean {
    val deprecatedKeyword = if (isFlutter) "MaxFlutterBanners" else "MaxBanners"
    val adView = if (isFlutter) getFlutterAdView() else getViewForAdUnitId(adUnit.adUnitId)
    if (adView == null) {
      Logger.e("Mediation: Max:", "$deprecatedKeyword: adView not present for banner in load ${adUnit.name}")
      return false
    }
    val activity = if (isFlutter) {
      AdmonMediationSettings.instance.flutterActivity
    } else {
      AdmonMediationSettings.instance.activity
    }
    if (activity == null) {
      return false
    }
    activity.runOnUiThread {
      if (amazonBidding) {
        AndroidMaxAmazon.getAmazonBannerBids(adView)
      } else {
        adView.stopAutoRefresh()
        adView.loadAd()
      }
      // Flutter banners ignore stopAutoRefreshOnLoad and always restart auto-refresh.
      if (stopAutoRefreshOnLoad && !isFlutter) {
        adView.stopAutoRefresh()
      } else {
        adView.startAutoRefresh()
      }
    }
    return true
  }

  /**
   * Makes the view visible and sets auto-refresh from stopAutoRefresh. Only a Flutter view that is
   * not attached to a window is moved, into the Flutter activity's content root; non-Flutter views
   * are re-parented by switchAttachedActivity instead.
   */
  fun show(adUnit: AdUnitBanner, stopAutoRefresh: Boolean, isFlutter: Boolean): Boolean {
    val deprecatedKeyword = if (isFlutter) "MaxFlutterBanners" else "MaxBanners"
    val adView = if (isFlutter) getFlutterAdView() else getViewForAdUnitId(adUnit.adUnitId)
    if (adView == null) {
      Logger.e("Mediation: Max:", "$deprecatedKeyword: adView not present for banner in show")
      return false
    }
    val activity = if (isFlutter) {
      AdmonMediationSettings.instance.flutterActivity
    } else {
      AdmonMediationSettings.instance.activity
    }
    if (activity == null) {
      Logger.d("Mediation: Max:", "$deprecatedKeyword: activity is null")
      return false
    }
    activity?.runOnUiThread {
      if (isFlutter && !adView.isAttachedToWindow) {
        Logger.d("Mediation: Max:", "MaxFlutterBanners: ad view not attached")
        val parent = adView.parent as? ViewGroup
        parent?.removeView(adView)
        activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(adView)
      }
      adView.visibility = View.VISIBLE
      if (stopAutoRefresh) {
        adView.stopAutoRefresh()
      } else {
        adView.startAutoRefresh()
      }
    }
    return true
  }

  /**
   * Builds an anchored adaptive banner as wide as its parent and as tall as the adaptive banner
   * height converted from dp to pixels. It places the banner at the top or bottom of the
   * activity's content root, optionally adds a touch-blocking overlay, wires the listeners and
   * records the view. The same layout params object is shared by the view, the overlay and the
   * insets listener, so the listener's later topMargin change reaches all of them.
   */
  fun createAdView(adUnit: AdUnitBanner, addBannerOverlay: Boolean, isFlutter: Boolean): Boolean {
    // If a view already exists, the method returns isFlutter: true for the Flutter banner, false
    // for a native one.
    if ((if (isFlutter) getFlutterAdView() else getViewForAdUnitId(adUnit.adUnitId)) != null) {
      return isFlutter
    }
    if (isFlutter && flutterAdUnit == null) {
      // The Flutter unit record is created only on the first call; later calls keep the first name
      // and id.
      flutterAdUnit = AdUnitBanner(adUnit.name, 2, 2, adUnit.adUnitId, "banner", 1)
      flutterAdUnit!!.isFlutterBanner = true
    }
    val activity = if (isFlutter) {
      AdmonMediationSettings.instance.flutterActivity
    } else {
      AdmonMediationSettings.instance.activity
    }
    if (activity == null) {
      return false
    }
    var name = adUnit.name
    if (isFlutter) {
      // The placement gets a suffix for Flutter, e.g. name "home" becomes placement "home_FL".
      name += "_FL"
    }
    val adFormat = MaxAdFormat.BANNER
    val adViewConfiguration = MaxAdViewConfiguration.builder()
      .setAdaptiveType(MaxAdViewConfiguration.AdaptiveType.ANCHORED)
      .build()
    val adView = MaxAdView(
      adUnit.adUnitId,
      adViewConfiguration
    )
    adView.placement = name
    if (AdmonMediation.instance.featureController.limitedAdTypesInit.isFeatureEnabled) {
      val currentPhase = AdmonMediation.instance.featureController.limitedAdTypesInit.getCurrentPhase()
      val refreshRate =
        AdmonMediation.instance.featureController.limitedAdTypesInit.getBannerRefreshRate()
      // A custom refresh interval is set only from phase 2 onward and only for a positive rate.
      if (currentPhase >= 2 && refreshRate > 0) {
        adView.setExtraParameter("ad_refresh_seconds", refreshRate.toString())
      }
    }
    adView.setBackgroundColor(
      activity.resources.getColor(
        android.R.color.transparent,
        activity.theme
      )
    )
    val height = AppLovinSdkUtils.dpToPx(activity, adFormat.getAdaptiveSize(activity).height)
    val width = FrameLayout.LayoutParams.MATCH_PARENT
    // Set banner position
    val adViewLayoutParams = FrameLayout.LayoutParams(
      width,
      height
    )
    val showBannerAtTop = AdmonMediation.instance.admonConfig.mediationBannerPlacementAtTop()
    // On API 28 and above, the listener removes itself on its first call, so the inset is read
    // once. The margin is applied only when the banner sits at the top, and a config margin of -1
    // means the inset itself is used.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      activity.window.decorView.setOnApplyWindowInsetsListener { v, insets ->
        topMargin = insets.systemWindowInsetTop
        if (showBannerAtTop) {
          if (AdmonMediation.instance.admonConfig.bannerTopMargin != -1) {
            topMargin = AdmonMediation.instance.admonConfig.bannerTopMargin
          }
          adViewLayoutParams.topMargin = topMargin
        }
        activity.window.decorView.setOnApplyWindowInsetsListener(null)
        v.onApplyWindowInsets(insets)
      }
    }
    if (showBannerAtTop) {
      adViewLayoutParams.gravity = Gravity.TOP
    } else {
      adViewLayoutParams.gravity = Gravity.BOTTOM
    }
    adView.layoutParams = adViewLayoutParams
    // View-tree changes run on the UI thread; the view is detached from any earlier parent before
    // being added to the content root.
    activity.runOnUiThread {
      val viewGroup = activity.findViewById<ViewGroup>(android.R.id.content)!!
      (adView.parent as? ViewGroup)?.removeView(adView)
      // Any nonzero variant makes the banner start hidden, so show must be called before it
      // appears.
      if (AdmonMediation
          .instance.admonConfig.getExperimentVariant("admon_banner_visible_on_create_v2") != 0
      ) {
        adView.visibility = View.GONE
      }
      viewGroup.addView(adView)
      // A window shown before this banner was made gets no new insets pass by itself, so one is
      // asked for here; it runs the top margin listener set above.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) activity.window.decorView.requestApplyInsets()
      // The overlay is added after the banner, so it lies above it and takes its touches once made
      // visible.
      if (addBannerOverlay) {
        var bannerOverlay = getBannerOverlay(isFlutter)
        if (bannerOverlay == null) {
          bannerOverlay = View(activity)
          bannerOverlay.setBackgroundColor(
            activity.resources.getColor(
              android.R.color.transparent,
              activity.theme
            )
          )
          bannerOverlay.isClickable = true
          bannerOverlay.visibility = View.GONE
          bannerOverlay.layoutParams = adViewLayoutParams
          viewGroup.addView(bannerOverlay)
          // Update banner overlay weak reference
          if (isFlutter) {
            flutterBannerOverlayRef = WeakReference(bannerOverlay)
          } else {
            bannerOverlayRef = WeakReference(bannerOverlay)
          }
        } else {
          bannerOverlay.layoutParams = adViewLayoutParams
          // An existing overlay is moved into the new root only if it still has a parent; a
          // detached overlay is left detached.
          if (bannerOverlay.parent != null) {
            (bannerOverlay.parent as ViewGroup).removeView(bannerOverlay)
            viewGroup.addView(bannerOverlay)
          }
        }
      }
    }
    // Events go to the Flutter controller or the native controller. The Flutter view is held only
    // weakly, while native views are kept strongly in the map.
    if (isFlutter) {
      adView.setRevenueListener(AndroidMaxFlutterController)
      adView.setListener(AndroidMaxFlutterController)
      adView.setAdReviewListener(AndroidMaxFlutterController)
      adView.setRequestListener(AndroidMaxFlutterController)
      flutterAdUnitView = WeakReference(adView)
    } else {
      adView.setRevenueListener(AndroidMaxController)
      adView.setListener(AndroidMaxController)
      adView.setAdReviewListener(AndroidMaxController)
      adView.setRequestListener(AndroidMaxController)
      updateAdUnitIdToViewMap(adUnit.adUnitId, adView)
    }
    return true
  }

  /**
   * Native banners only; the call returns silently when the activity is null.
   */
  fun stopAutoRefresh(adUnit: AdUnitBanner) {
    val adView = getViewForAdUnitId(adUnit.adUnitId)
    if (adView == null) {
      Logger.e("Mediation: Max:", "MaxBanners: adView not present for banner in stopAutoRefresh")
      return
    }
    val activity = AdmonMediationSettings.instance.activity ?: return
    activity.runOnUiThread {
      adView.stopAutoRefresh()
    }
  }

  /**
   * Hides the view and stops its auto-refresh on the UI thread; it returns false when the view or
   * activity is missing.
   */
  fun hide(adUnit: AdUnitBanner, isFlutter: Boolean): Boolean {
    val deprecatedKeyword = if (isFlutter) "MaxFlutterBanners" else "MaxBanners"
    val adView = if (isFlutter) getFlutterAdView() else getViewForAdUnitId(adUnit.adUnitId)
    if (adView == null) {
      Logger.w("Mediation: Max:", "$deprecatedKeyword: adView not present for banner in hide")
      return false
    }
    val activity = if (isFlutter) {
      AdmonMediationSettings.instance.flutterActivity
    } else {
      AdmonMediationSettings.instance.activity
    }
    if (activity == null) {
      return false
    }
    activity?.runOnUiThread {
      adView.visibility = View.GONE
      adView.stopAutoRefresh()
    }
    return true
  }

  /**
   * Rebuilds the layout params with a freshly computed adaptive height. A top position uses the
   * config margin when it isn't -1, otherwise the last stored topMargin; a bottom position gets no
   * margin. The params are applied to the banner and, if present, to its overlay.
   */
  fun changePosition(adUnit: AdUnitBanner, showAtTop: Boolean, isFlutter: Boolean) {
    val deprecatedKeyword = if (isFlutter) "MaxFlutterBanners" else "MaxBanners"
    val adView = if (isFlutter) getFlutterAdView() else getViewForAdUnitId(adUnit.adUnitId)
    if (adView == null) {
      Logger.w("Mediation: Max:", "$deprecatedKeyword: adView not present for banner in changePosition")
      return
    }
    val activity = if (isFlutter) {
      AdmonMediationSettings.instance.flutterActivity
    } else {
      AdmonMediationSettings.instance.activity
    }
    if (activity == null) {
      Logger.w("Mediation: Max:", "$deprecatedKeyword: activity not present to changePosition")
      return
    }
    val adFormat = MaxAdFormat.BANNER
    val height = AppLovinSdkUtils.dpToPx(activity, adFormat.getAdaptiveSize(activity).height)
    val width = FrameLayout.LayoutParams.MATCH_PARENT
    val adViewLayoutParams = FrameLayout.LayoutParams(
      width,
      height
    )
    if (showAtTop) {
      adViewLayoutParams.gravity = Gravity.TOP
      if (AdmonMediation.instance.admonConfig.bannerTopMargin != -1) {
        topMargin = AdmonMediation.instance.admonConfig.bannerTopMargin
      }
      adViewLayoutParams.topMargin = topMargin
    } else {
      adViewLayoutParams.gravity = Gravity.BOTTOM
    }
    activity.runOnUiThread {
      adView.layoutParams = adViewLayoutParams
      // Update banner overlay
      val bannerOverlay = getBannerOverlay(isFlutter)
      if (bannerOverlay != null) {
        bannerOverlay.layoutParams = adViewLayoutParams
      }
    }
  }

  /**
   * isFlutter only chooses the target activity: whichever activity that is, all native banner
   * views and the native overlay are moved into its content root, and the Flutter view is not
   * moved.
   */
  fun switchAttachedActivity(isFlutter: Boolean): Boolean {
    val deprecatedKeyword = if (isFlutter) "MaxFlutterBanners" else "MaxBanners"
    val activity = if (isFlutter) {
      AdmonMediationSettings.instance.flutterActivity
    } else {
      AdmonMediationSettings.instance.activity
    }
    if (activity == null) {
      Logger.w(
        "Mediation: Max:",
        "$deprecatedKeyword: switchAttachedActivity target activity is null"
      )
      return false
    }
    activity.runOnUiThread {
      // If the content root is missing, nothing is moved, yet the method has already reported
      // true.
      val viewGroup = activity.findViewById<ViewGroup>(android.R.id.content) ?: return@runOnUiThread
      adUnitIdToViewMap.values.forEach {
        attachViewToTargetRoot(it, viewGroup)
      }
      getBannerOverlay(false)?.let {
        attachViewToTargetRoot(it, viewGroup)
      }
    }
    return true
  }

  /**
   * Makes the overlay visible and raises it above its siblings, so taps on the banner beneath it
   * are consumed; nothing happens when no overlay exists.
   */
  fun showOverlay(isFlutter: Boolean, position: String = "left") {
    val activity = if (isFlutter) {
      AdmonMediationSettings.instance.flutterActivity
    } else {
      AdmonMediationSettings.instance.activity
    }
    if (activity == null) {
      return
    }
    activity?.runOnUiThread {
      getBannerOverlay(isFlutter)?.also {
        it.visibility = View.VISIBLE
        it.bringToFront()
      }
    }
  }

  /**
   * Hiding the overlay with GONE lets touches reach the banner again.
   */
  fun hideOverlay(isFlutter: Boolean, position: String = "left") {
    val activity = if (isFlutter) {
      AdmonMediationSettings.instance.flutterActivity
    } else {
      AdmonMediationSettings.instance.activity
    }
    if (activity == null) {
      return
    }
    activity?.runOnUiThread {
      getBannerOverlay(isFlutter)?.also {
        it.visibility = View.GONE
      }
    }
  }

}
