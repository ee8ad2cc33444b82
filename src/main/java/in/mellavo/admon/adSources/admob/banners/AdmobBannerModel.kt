/*
 * Manages one AdMob banner for a named ad unit, placing its AdView in a shared container from
 * AdmobFunctionality and forwarding load, failure, impression, click, open, close and revenue
 * events to AdmobBannerController. Two slots are kept: the primary view is the one shown, and a
 * secondary view is created only when a new ad unit id must load while this model's banner is in
 * view, then promoted to primary when it loads. loadBannerAd must come first, because it sets the
 * Flutter flag that picks the host activity and container. showBannerAd acts only after a
 * successful load, and hideBannerAd hides and pauses both views while keeping them.
 */
package `in`.mellavo.admon.adSources.admob.banners

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.adSources.admob.AdmobFunctionality
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.AndroidDeviceUtil
import `in`.mellavo.admon.util.Logger

/**
 * One instance serves one adUnitName; every AdView it creates shares a single AdListener and
 * OnPaidEventListener built lazily below.
 */
class AdmobBannerModel(
    private val bannerController: AdmobBannerController,
    private val adUnitName: String
) {

    @Volatile
    private var primaryAdView: AdView? = null

    /**
     * Non-null only while a replacement ad unit id is loading behind a displayed primary; cleared
     * on promotion in onAdLoaded or on failure.
     */
    @Volatile
    private var secondaryAdView: AdView? = null
    
    /**
     * Set by loadBannerAd when the unit name contains "_FL"; it selects the host activity, the
     * shared container and the log prefix.
     */
    private var isFlutterBanner: Boolean = false
    private var bannerCallbacks: AdListener? = null
    private var revenueListener: OnPaidEventListener? = null
    /**
     * Set true by any onAdLoaded and cleared only when a load fails with no secondary pending;
     * showBannerAd refuses to run while false.
     */
    private var isLoaded = false
    /**
     * Width in dp handed to adaptive banner sizing: 728 on tablets, 360 otherwise; the SDK picks
     * the height for the current orientation.
     */
    private var bannerWidth: Int = if(AndroidDeviceUtil.isTablet()) 728 else 360
    /**
     * Cleanup a specific AdView
     */
    private fun cleanupExistingAdView(adView: AdView?) {
        // No-op for null. The revenue listener is detached and the view removed from its parent
        // before destroy, so the destroyed view no longer stays in the container.
        adView?.apply {
            visibility = View.GONE
            setOnPaidEventListener(null)
            pause()
            (parent as? ViewGroup)?.removeView(this)
            destroy()
            System.gc()
        }
    }

    /**
     * Create AdView with proper configuration
     */
    private fun createAdView(context: Context, adUnitId: String, callbacks: AdListener): AdView {
        return AdView(context).apply {
            this.adUnitId = adUnitId
            adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, bannerWidth)
            adListener = callbacks
            // New views start hidden; only showBannerAd makes a view visible.
            visibility = View.GONE
        }
    }

    /**
     * Create and add AdView to shared container
     */
    private fun createAndAddAdView(isSecondary: Boolean, adUnitId: String, callbacks: AdListener) {
        // Returns before any cleanup when the activity or container is missing, so the slot keeps
        // its previous view.
        val activity = getHostActivity() ?: return
        val container = getSharedContainer() ?: run {
            Logger.d("MultiMediation:","banner: admobBannerModel: failed to get shared container")
            return
        }

        // Cleanup existing
        cleanupExistingAdView(if (isSecondary) secondaryAdView else primaryAdView)

        // Create new
        val newAdView = createAdView(activity, adUnitId, callbacks)
        // The view joins the container before it is stored in its slot, so a stored view is always
        // inside the container at creation.
        container.addView(newAdView)

        // Assign to appropriate slot
        if (isSecondary) secondaryAdView = newAdView else primaryAdView = newAdView
        Logger.d("MultiMediation:","banner: admobBannerModel: view created and added to shared container")
    }

    /**
     * Moves the view into the container only when its parent differs by reference, since adding a
     * view that already has a parent throws in Android.
     */
    private fun ensureAdViewAttachedToContainer(container: FrameLayout, adView: AdView?) {
        val targetAdView = adView ?: return
        val currentParent = targetAdView.parent as? ViewGroup
        if (currentParent !== container) {
            currentParent?.removeView(targetAdView)
            container.addView(targetAdView)
        }
    }

    /**
     * Returns false without changes when the content root is absent or not attached to a window;
     * otherwise reparents the shared container under that root so the Flutter banner lives in the
     * current activity.
     */
    private fun ensureContainerAttachedToCurrentActivity(activity: Activity, container: FrameLayout): Boolean {
        val rootView = activity.findViewById<ViewGroup>(android.R.id.content) ?: return false
        if (!rootView.isAttachedToWindow) {
            return false
        }

        val currentParent = container.parent as? ViewGroup
        if (currentParent !== rootView) {
            currentParent?.removeView(container)
            rootView.addView(container)
        }
        return true
    }

    /**
     * Prepare AdListener callbacks
     */
    private fun getBannerCallbacks(): AdListener {

        // Built once, so logMessage captures the Flutter flag as it was on the first call and
        // keeps that prefix afterwards.
        if (bannerCallbacks == null) {
            val logMessage = if (isFlutterBanner) "flutterBanner" else "banner"

            bannerCallbacks = object : AdListener() {
                // Fires for whichever slot loaded; a secondary with responseInfo is treated as the
                // finished replacement.
                override fun onAdLoaded() {
                    Logger.d("MultiMediation:", "$logMessage: admobAdModel: onAdLoaded $adUnitName")
                    
                    val activity = getHostActivity() ?: return

                    // The swap and the view state changes run on the UI thread, where the slots
                    // are also replaced by loadBannerAd.
                    activity.runOnUiThread {
                        try {
                            // Cleanup primary AdView only if secondary AdView exists (swap happened)
                            if (secondaryAdView != null && secondaryAdView?.responseInfo != null) {
                                cleanupExistingAdView(primaryAdView)
                                primaryAdView = secondaryAdView
                                secondaryAdView = null
                            }
                            
                            // Now safe to reset primary AdView visibility
                            primaryAdView?.visibility = View.GONE
                            // A freshly loaded primary stays hidden and paused until showBannerAd
                            // makes it visible and resumes it.
                            if(primaryAdView!=null)primaryAdView?.pause()


                        } catch (e: Exception) {
                            Logger.e("MultiMediation:", "Exception occurred", e)
                        }
                    }

                    // The revenue listener is attached to the current primary view, and ad info
                    // from its responseInfo goes to the controller.
                    isLoaded = true
                    val activeAdView = primaryAdView
                    activeAdView?.setOnPaidEventListener(null)
                    val adInfo = AdmobFunctionality.getAdInfoFromAdObj(activeAdView?.responseInfo)
                    activeAdView?.setOnPaidEventListener(getRevenueListener())
                    bannerController.onAdLoaded(adUnitName, adInfo)
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Logger.d(
                        "MultiMediation:",
                        "$logMessage: admobAdModel: onAdLoadFailed: $adUnitName error:${adError.message} "
                    )
                    if (secondaryAdView != null) {
                        // The pending secondary failed; the displayed primary stays loaded.
                        cleanupExistingAdView(secondaryAdView)
                        secondaryAdView = null
                    } else {
                        // No pending secondary means the primary's own load failed, so the banner
                        // is marked not loaded and showBannerAd will return false.
                        isLoaded = false
                    }
                    // The controller is told of the failure in both cases.
                    bannerController.onAdFailedToLoad(adUnitName, adError.message)
                }

                override fun onAdImpression() {
                    Logger.d("MultiMediation:", "$logMessage admobAdModel: onAdImpression:")
                    // Impression, open and revenue info always come from the primary view, read
                    // when the event arrives.
                    val adInfo = AdmobFunctionality.getAdInfoFromAdObj(primaryAdView?.responseInfo)
                    bannerController.onAdImpression(adUnitName, adInfo)
                }

                override fun onAdClicked() {
                    Logger.d("MultiMediation:", "$logMessage: admobAdModel: onAdClicked")
                    bannerController.onAdClicked(adUnitName)
                }

                override fun onAdClosed() {
                    Logger.d("MultiMediation:", "$logMessage: admobAdModel: onAdClosed")
                    bannerController.onAdClosed(adUnitName)
                }

                override fun onAdOpened() {
                    val adInfo = AdmobFunctionality.getAdInfoFromAdObj(primaryAdView?.responseInfo)
                    bannerController.onAdOpened(adUnitName, adInfo)
                }
            }
        }
        return bannerCallbacks!!

    }

    /**
     * The Flutter activity is used for Flutter banners or when AdmobFunctionality asks for a
     * Flutter host for shared banners; a null result makes every caller return early.
     */
    private fun getHostActivity(): Activity? {
        return if (isFlutterBanner || AdmobFunctionality.shouldUseFlutterHostForSharedBanners()) {
            AdmonMediationSettings.instance.flutterActivity
        } else {
            AdmonMediationSettings.instance.activity
        }
    }

    /**
     * Revenue listener
     */
    private fun getRevenueListener(): OnPaidEventListener {
        // Revenue is converted from micros: 2500 valueMicros becomes 0.0025 in
        // adValue.currencyCode.
        if (revenueListener == null) revenueListener = OnPaidEventListener { adValue ->
            Logger.d("MultiMediation:", "admobBannerModel: adRevenueReceived")
            val adInfo = AdmobFunctionality.getAdInfoFromAdObj(primaryAdView?.responseInfo)
            Logger.d(
                "MultiMediation:",
                "banner: admobAdModel: onAdRevenuePaid: adUnitId is: ${primaryAdView?.adUnitId}"
            )
            Logger.d(
                "MultiMediation:",
                "admobBannerModel: adRevenueReceived value:${adValue.valueMicros} ${adValue.currencyCode} ${adValue.precisionType}"
            )
            bannerController.onRevenuePaid(
                adUnitName,
                adValue.valueMicros.toDouble() / 1000000,
                adInfo
            )
        }
        return revenueListener!!

    }

    /**
     * Get shared container from AdmobFunctionality
     */
    private fun getSharedContainer(): FrameLayout? {
        return AdmobFunctionality.getSharedBannerContainer(isFlutterBanner)
    }

    /**
     *
     * Main banner functions
     *
     */

    fun loadBannerAd(adUnit: AdUnit?): Boolean {

        // Returns true once the UI work is posted, not when the ad loads; the outcome arrives
        // through the listener. It returns false for a null unit, no host activity, or an
        // exception while posting.
        return try {
            if (adUnit == null) {
                Logger.d("MultiMediation:", "banner: adUnitId is empty, returning. : $adUnitName")
                return false
            }
            // For example, the name "home_FL_banner" makes this a Flutter banner, while
            // "home_banner" does not.
            isFlutterBanner = adUnit.name.contains("_FL")
            val logMessage = if (isFlutterBanner) "flutterBanner" else "banner"


            val activity = getHostActivity() ?: return false
            if(isFlutterBanner) Logger.d("MultiMediation:", "sending load call to adUnit ${adUnit.name} inside model")
            activity.runOnUiThread {
                // Picks the view to load: create a primary, create a secondary behind the
                // displayed primary, recreate the primary, or reuse it.
                val targetAdView: AdView? = when {
                    // For banner and flutterBanner, check if adView exists and if adUnitId changed
                    primaryAdView == null -> {
                        // No existing adView, create primary
                        Logger.d("MultiMediation:","$logMessage: primaryAdView is null, creating primary adView")
                        // If creation bailed out for lack of activity or container, primaryAdView
                        // stays null and no load request is sent.
                        createAndAddAdView(false, adUnit.adUnitId, getBannerCallbacks())
                        primaryAdView
                    }
                    // AdUnitId changed for this slot
                    adUnit.adUnitId != primaryAdView!!.adUnitId -> {
                        Logger.d(
                            "MultiMediation:",
                            "$logMessage: primaryAdView has different ID, checking show status."
                        )

                        // Check whether this model's ad unit is the one currently in view
                        if (MultiMediationDecisionMaker.instance.bannerController.getAdUnitNameInView() == adUnitName) {
                            // Current adView is being shown, create secondary for new adUnitId
                            Logger.d(
                                "MultiMediation:",
                                "$logMessage: primaryAdView is currently in display, creating secondary adView."
                            )
                            // The shown primary stays on screen while the secondary loads;
                            // onAdLoaded later destroys the old primary and promotes this one.
                            createAndAddAdView(true, adUnit.adUnitId, getBannerCallbacks())
                            secondaryAdView
                        } else {
                            // Current adView is NOT being shown, re-create primary with the new adUnitId
                            Logger.d(
                                "MultiMediation:",
                                "$logMessage: primaryAdView is NOT  in display, re-creating primary adView with different ID"
                            )
                            // Not on screen, so the old primary is destroyed at once and replaced
                            // by a view for the new id.
                            createAndAddAdView(false, adUnit.adUnitId, getBannerCallbacks())
                            primaryAdView
                        }
                    }
                    // Same adUnitId, reuse this adView
                    else -> {
                        Logger.d(
                            "MultiMediation:",
                            "$logMessage: primaryAdView has same adUnitId, reUsing the same view."
                        )
                        // Same id: loadAd is called again on the existing view.
                        primaryAdView
                    }
                }
                // A new request carrying the unit's cpmFloor and consent parameters is built for
                // each load.
                val request = AdmobFunctionality
                    .createAdRequestWithConsentParams(adUnit.cpmFloor, adUnitName).build()

                // Load request on UI thread
                targetAdView?.let {
                    Logger.d( "MultiMediation:","$logMessage: sending load request for adUnitId: ${it.adUnitId}")
                    it.loadAd(request)
                }
            }
            true
        }
        catch (e: Exception)
        {
            Logger.e("MultiMediation:", "Exception occurred", e)
            false
        }
    }

    /**
     * Returns true once the show is posted, even if the posted block later stops for a missing
     * container or detached root.
     */
    fun showBannerAd() : Boolean {

        val logMessage = if (isFlutterBanner) "flutterBanner" else "banner"
        Logger.d("MultiMediation:", "$logMessage: admobAdModel: showCall: $adUnitName")

        if (primaryAdView != null && isLoaded) {
            return try {
                val activity = getHostActivity() ?: return false

                activity.runOnUiThread {
                    try {
                            val sharedContainer = getSharedContainer() ?: return@runOnUiThread

                            // Flutter banners first move the container under the activity's
                            // content root; if that root is not attached yet, one retry runs after
                            // the next layout pass via post.
                            if (isFlutterBanner && !ensureContainerAttachedToCurrentActivity(activity, sharedContainer)) {
                                Logger.d("MultiMediation:", "flutterBanner: banner: rootView not attached, deferring show for $adUnitName")
                                val rootView = activity.findViewById<ViewGroup>(android.R.id.content)!!
                                // Only one retry: if the root is still detached then, the show is
                                // dropped and only logged.
                                rootView.post {
                                    val containerAfterAttach = getSharedContainer() ?: return@post
                                    if (!ensureContainerAttachedToCurrentActivity(activity, containerAfterAttach)) {
                                        Logger.d("MultiMediation:", "flutterBanner: banner: deferred show failed, root still detached for $adUnitName")
                                        return@post
                                    }
                                    ensureAdViewAttachedToContainer(containerAfterAttach, primaryAdView)
                                    containerAfterAttach.visibility = View.VISIBLE
                                    primaryAdView?.visibility = View.VISIBLE
                                    primaryAdView?.resume()
                                }
                                return@runOnUiThread
                            }

                            // The non-Flutter path leaves the container where it is and only makes
                            // sure the primary view is inside it.
                            ensureAdViewAttachedToContainer(sharedContainer, primaryAdView)

                            // Container first, then the view, then resume to restart the view
                            // paused in onAdLoaded or hideBannerAd.
                            sharedContainer.visibility = View.VISIBLE
                            primaryAdView?.visibility = View.VISIBLE
                            primaryAdView?.resume()
                    } catch (e: Exception) {
                        Logger.e("MultiMediation:", "Exception occurred", e)
                    }
                }

                true
            } catch (e: Exception) {
                Logger.e("MultiMediation:", "Exception occurred", e)
                false
            }
        } else {
            return false
        }
    }

    /**
     * Hides and pauses without destroying, so a later showBannerAd can redisplay the same primary
     * without a new load; isLoaded is left unchanged.
     */
    fun hideBannerAd() {

        val activity = getHostActivity() ?: return

        activity.runOnUiThread {
            primaryAdView?.visibility = View.GONE
            secondaryAdView?.visibility = View.GONE
            getSharedContainer()?.visibility = View.GONE
            primaryAdView?.pause()
            secondaryAdView?.pause()
        }
    }

    /**
     * Reports the flag alone, so it stays true while the banner is hidden.
     */
    fun isBannerLoaded(): Boolean {
        return isLoaded
    }
}
