/*
 * Wraps the Google Mobile Ads SDK for the mediation layer. It starts the SDK once and reports
 * completion through a callback, builds ad requests that carry a price floor and consent flags,
 * and pulls source details out of a response. It also manages one tagged FrameLayout that holds
 * shared banners inside the content root of either the main activity or the Flutter activity.
 * getSharedBannerContainer finds or creates that container, and
 * switchSharedBannerContainerAttachedActivity moves it between the two roots. Consent and the
 * choice of host are companion state, so they apply to every instance.
 */
package `in`.mellavo.admon.adSources.admob

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdInspectorError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.ResponseInfo
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger

open class AdmobFunctionality {
    var isAdmobInitialized = false
    var sdkInitStarted: Boolean = false

    /**
     * Returns false without starting anything when no activity is set. Otherwise it returns true
     * at once, even when the start is skipped, and the callback fires later, only for the run that
     * actually starts the SDK.
     */
    fun initializeGoogleSdk(admobInitCallback: MediationInitCallback): Boolean {
        Logger.d("MultiMediation:", "Initializing admobSdk")
        val activity = AdmonMediationSettings.instance.activity ?: return false
        ExecutorUtil.launchIO{
            // skip if initialization has already been started
            if (sdkInitStarted) {
                return@launchIO
            }
            sdkInitStarted = true
            Logger.d("MultiMediation:", "Initializing admobSdk 2")
            MobileAds.initialize(activity) { initializationStatus ->
                Logger.d(
                    "MultiMediation:",
                    "admobSdk Init complete, sending Init complete callback"
                )
                // Set before the callback so that initializationStatus already reads true when
                // onInitialized runs.
                isAdmobInitialized = true
                val statusMap = initializationStatus.adapterStatusMap
                for ((adapterClass, status) in statusMap) {
                    Logger.d(
                        "MultiMediation:",
                        "Adapter: " + adapterClass + ", Status: " + status.initializationState
                    )
                }
                admobInitCallback.onInitialized()
            }
        }
        return true
    }

    fun showMediationDebugger() {
        val activity = AdmonMediationSettings.instance.activity
        // Needs an activity to be set. The listener only logs what the inspector reports, which is
        // null when it opens without error.
        MobileAds.openAdInspector(activity!!) { error: AdInspectorError? ->
            Logger.d(
                "MultiMediation:",
                "error in opening mediation debugger: $error"
            )
        }
    }

    val initializationStatus: Boolean
        get() = isAdmobInitialized

    companion object {
        /**
         * Serializes the lookup of the shared container across calling threads.
         */
        private val containerLock = Any()
        private const val ADMOB_BANNER_CONTAINER_TAG = "admob_banner_container"

        /**
         * Volatile so a host switch made on one thread is seen by later getSharedBannerContainer
         * calls on other threads.
         */
        @Volatile
        private var useFlutterActivityForSharedBanners = false

        fun createAdRequestWithConsentParams(cpmFloor: String, adUnitName: String): AdRequest.Builder {
            val adRequestBuilder = AdRequest.Builder()
            val extras = Bundle()
            val floorValue = (cpmFloor.toDouble() * 100).toInt()
            Logger.d(
                "MultiMediation:",
                "assigning floorValue $floorValue to adUnit: $adUnitName"
            )
            extras.putString("rusd", floorValue.toString())

            /**
             * The params npa and rdp are used if the app **doesn't** have consent from the user
             */
            if (!userConsentStatus) {
                extras.putString("npa", "1")
            }

            // rdp is stored as an Int, while npa is stored as a String.
            if (!userConsentStatus) {
                extras.putInt("rdp", 1)
            }


            adRequestBuilder.addNetworkExtrasBundle(
                AdMobAdapter::class.java,
                extras
            )
            return adRequestBuilder
        }


        /**
         * Defaults to true, so requests carry neither npa nor rdp until setConsentStatus(false) is
         * called. The value is shared through the companion.
         */
        var userConsentStatus : Boolean = true


        fun setConsentStatus(hasUserConsent: Boolean) {
            userConsentStatus = hasUserConsent
        }


        /**
         * A null response yields AdData built with its defaults. When no adapter response was
         * loaded, source and instance id are null but the response id is still kept.
         */
        fun getAdInfoFromAdObj(adInfoObj: ResponseInfo?): AdData {
            if (adInfoObj != null) {
                val adSource = adInfoObj.loadedAdapterResponseInfo?.adSourceName
                val instanceId = adInfoObj.loadedAdapterResponseInfo?.adSourceInstanceId
                val responseId = adInfoObj.responseId
                return AdData(adSource, responseId, instanceId)
            }
            return AdData()
        }

        /**
         * Uses the Flutter activity when asked to or when the switch flag is set, and returns null
         * if the chosen activity is missing. The lookup runs on the calling thread, but creation
         * and reattachment go through runOnUiThread. On the UI thread that runs at once, so the
         * new container is returned. Off the UI thread it is posted, so the method returns
         * whatever the lookup found, which is null before the container exists.
         */
        fun getSharedBannerContainer(useFlutterHost: Boolean): FrameLayout? {
            val hostActivity = if (useFlutterHost || shouldUseFlutterHostForSharedBanners()) {
                AdmonMediationSettings.instance.flutterActivity
            } else {
                AdmonMediationSettings.instance.activity
            }
            if (hostActivity == null) return null
            synchronized(containerLock) {
                val root = hostActivity.findViewById<View>(android.R.id.content) as ViewGroup
                val holder = FrameLayoutContainer()
                holder.container = root.findViewWithTag(ADMOB_BANNER_CONTAINER_TAG)
                hostActivity.runOnUiThread {
                    if (holder.container == null) {
                        holder.container = createSharedBannerContainer(hostActivity, root)
                    }

                    // Only for Flutter-host requests: a container that is not attached to a window
                    // is taken off its old parent and re-added to this root with fresh params,
                    // hidden and tagged. A container just created here is already in root, so it
                    // only goes through this path if root itself is detached.
                    if (useFlutterHost && !holder.container!!.isAttachedToWindow) {
                        val oldParent =
                            holder.container!!.parent as? ViewGroup
                        oldParent?.removeView(holder.container)

                        val container = holder.container!!
                        val containerParams = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                        )
                        containerParams.gravity =
                            if (AdmonMediation.instance.admonConfig.mediationBannerPlacementAtTop()) {
                                Gravity.TOP
                            } else {
                                Gravity.BOTTOM
                            }
                        container.layoutParams = containerParams
                        // Starts GONE, so it takes no space until made visible.
                        container.visibility = View.GONE
                        container.tag = ADMOB_BANNER_CONTAINER_TAG
                        root.addView(holder.container)
                    }
                }
                return holder.container
            }
        }

        /**
         * Builds a full-width, content-height container pinned to the top or bottom as the config
         * says, then adds it to root. It is tagged so that later findViewWithTag lookups in this
         * root find it instead of creating another.
         */
        private fun createSharedBannerContainer(
            hostActivity: Activity,
            root: ViewGroup
        ): FrameLayout {
            val container = FrameLayout(hostActivity)
            val containerParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            containerParams.gravity =
                if (AdmonMediation.instance.admonConfig.mediationBannerPlacementAtTop()) {
                    Gravity.TOP
                } else {
                    Gravity.BOTTOM
                }
            container.layoutParams = containerParams
            container.visibility = View.GONE
            container.tag = ADMOB_BANNER_CONTAINER_TAG
            root.addView(container)
            Logger.d("MultiMediation:", "banner: AdmobFunctionality: shared banner container created with tag")
            return container
        }

        fun shouldUseFlutterHostForSharedBanners(): Boolean {
            return useFlutterActivityForSharedBanners
        }

        /**
         * Records the host choice first, so later getSharedBannerContainer calls use it even when
         * this returns false because the target activity is missing. The move itself is posted to
         * the target's UI thread, and true means only that it was posted.
         */
        fun switchSharedBannerContainerAttachedActivity(useFlutterHost: Boolean): Boolean {
            useFlutterActivityForSharedBanners = useFlutterHost
            val settings = AdmonMediationSettings.instance
            val targetActivity = if (useFlutterHost) settings.flutterActivity else settings.activity
            val otherActivity = if (useFlutterHost) settings.activity else settings.flutterActivity
            if (targetActivity == null) return false

            targetActivity.runOnUiThread {
                val targetRoot =
                    targetActivity.findViewById<ViewGroup>(android.R.id.content) ?: return@runOnUiThread
                var container =
                    targetRoot.findViewWithTag<FrameLayout>(ADMOB_BANNER_CONTAINER_TAG)
                // The other activity's root is searched only when the target root does not already
                // hold the container.
                if (container == null && otherActivity != null) {
                    val sourceRoot =
                        otherActivity.findViewById<ViewGroup>(android.R.id.content)
                    container = sourceRoot?.findViewWithTag(ADMOB_BANNER_CONTAINER_TAG)
                }
                if (container == null) return@runOnUiThread
                val currentParent = container.parent as? ViewGroup
                // Already under the target root, so there is nothing to move.
                if (currentParent === targetRoot) return@runOnUiThread
                // A view can have only one parent, so it must leave its old one before addView,
                // which otherwise throws IllegalStateException.
                currentParent?.removeView(container)
                targetRoot.addView(container)
            }
            return true
        }
    }

    /**
     * Mutable box so the UI-thread lambda can set the container that the enclosing function
     * returns.
     */
    private class FrameLayoutContainer {
        var container: FrameLayout? = null
    }

}
