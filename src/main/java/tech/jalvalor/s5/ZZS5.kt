/*
 * Connects Mintegral load callbacks to the Crackle ad queue. Each listener class handles one
 * format (app-open splash, banner, native or interstitial): on success it wraps the loaded object
 * with a CrackleAd, queues it through CrackleAdManager.addAdToQueue, reports revenue as amount
 * divided by 1000 and then tells the Crackle listener; on failure it frees the Mintegral object
 * and reports an AdsError. Name, SDK version, error value, dp conversion and native view building
 * are forwarded to ZZS12.instance, and the listeners reach them through their adapter field. init
 * starts the SDK and stores the application context that updateUserInfo later reads to send
 * consent.
 */
package tech.jalvalor.s5

import android.content.Context
import app.ads.MintegralAdapterState
import app.functions.ImpressionCallback
import com.mbridge.msdk.out.MBridgeSDKFactory
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.view.ViewGroup
import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.BannerAdListener
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.Frame
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBBidNativeHandler
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.NativeListener
import com.mbridge.msdk.out.RewardInfo
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.CrackleSettings
import tech.jalvalor.core_sdk.R
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.mintegral.InitializedCheck
import tech.jalvalor.mintegral.SdkInitListener

@Suppress("ReplaceJavaStaticMethodWithKotlinAnalog")
internal class ZZS5 {

    /**
     * Flags shared by every load in the process; within this file they are only ever set back to
     * false, when an app-open or interstitial load fails or in the last callback given to
     * waitUntilAdReady.
     */
    companion object {
        /** The one core, shared by ZZS12's loads. */
        @JvmField
        val instance = ZZS5()

        @JvmField
        var isAppOpenAdCalled: AtomicBoolean = AtomicBoolean(false)
        @JvmField
        var isInterstitialAdCalled: AtomicBoolean = AtomicBoolean(false)
    }

    /**
     * Receives the result of one splash (app-open) load; token is the id that isReady is asked
     * about and that is queued next to the handler.
     */
    class SplashLoadListener(
        private val amount: Double,
        private val handler: MBSplashHandler,
        private val token: Any,
        private val context: Context,
        private val adapter: ZZS5,
        private val timeout: Int,
        private val placement: String,
        private val paidEventCallback: (Double) -> Unit,
        private val adListener: CrackleAdListener
    ) : MBSplashLoadListener {
        /**
         * The ad is queued at once unless the A/B test is on and the handler is not yet ready;
         * only in that case is readiness polled through waitUntilAdReady. The CrackleAd carries no
         * width or height (0, 0).
         */
        override fun onLoadSuccessed(ids: MBridgeIds?, requestType: Int) {
            val crackleAd = CrackleAd(amount, 0, 0)
            if (CrackleAdManager.isAbTestEnabled()) {
                // The cast throws ClassCastException if token is a non-null value that is not a
                // String.
                if (!handler.isReady(token as String?)) {
                    // Not ready yet: wait for readiness before queueing the ad
                    CrackleAdManager.waitUntilAdReady(
                        StringBuilder("ssp=s").append(adapter.name).append("&core=1.2.4&sv=").append(adapter.sdkVersion).append("&av=1.2.4.0").toString(),
                        if (timeout <= 0) {
                            // Timeout fallback used at every queue call in this file: a timeout of
                            // 0 or -5 becomes 55, while 30 stays 30.
                            55
                        } else {
                            timeout
                        },
                        { handler.isReady(token as String?) },
                        { t ->
                            paidEventCallback(amount / 1000.0)
                            // The queued object is the list [handler, token]; the value t handed
                            // to this callback takes the place of the timeout argument.
                            CrackleAdManager.addAdToQueue(context.applicationContext, adapter.name, AdFormat.AO, listOf(handler, token), t, placement, crackleAd, "")
                        },
                        { adListener.onAdFailedToLoad(adapter.internalErrorMsg) },
                        { adListener.onAdLoaded(amount) },
                        {
                            // Cleanup callback: clears the app-open flag and destroys the handler,
                            // matching what onLoadFailed does.
                            isAppOpenAdCalled.set(false)
                            handler.onDestroy()
                        }
                    )
                } else {
                    // Queueing comes before onAdLoaded, so the entry already exists when the
                    // Crackle listener is told the ad is ready.
                    CrackleAdManager.addAdToQueue(
                        context.applicationContext,
                        adapter.name,
                        AdFormat.AO,
                        listOf(handler, token),
                        if (timeout <= 0) {
                            55
                        } else {
                            timeout
                        },
                        placement,
                        crackleAd,
                        ""
                    )
                    // Revenue is reported per single ad: an amount of 2.5 is passed on as 0.0025.
                    paidEventCallback(amount / 1000.0)
                    adListener.onAdLoaded(amount)
                }
            } else {
                CrackleAdManager.addAdToQueue(
                    context.applicationContext,
                    adapter.name,
                    AdFormat.AO,
                    listOf(handler, token),
                    if (timeout <= 0) {
                        55
                    } else {
                        timeout
                    },
                    placement,
                    crackleAd,
                    ""
                )
                paidEventCallback(amount / 1000.0)
                adListener.onAdLoaded(amount)
            }
        }

        /**
         * The flag is reset and the handler destroyed before reporting, so a retry starts from a
         * clean state; a null message becomes an empty string.
         */
        override fun onLoadFailed(ids: MBridgeIds?, message: String?, code: Int) {
            isAppOpenAdCalled.set(false)
            handler.onDestroy()
            adListener.onAdFailedToLoad(AdsError(errorCode = code, errorMessage = message ?: ""))
        }

        /**
         * Zoom-out support is ignored.
         */
        override fun isSupportZoomOut(ids: MBridgeIds?, supported: Boolean) {}
    }

    /**
     * Handles one banner load; holder is a shared Ref so the key extended in onLoadSuccessed is
     * the same string that onLogImpression later removes.
     */
    class BannerLoadListener(
        private val bannerView: MBBannerView,
        private val listener: CrackleAdViewAdListener,
        private val holder: Ref.ObjectRef<String>,
        private val context: Context,
        private val amount: Double,
        private val size: BannerSize,
        private val adapter: ZZS5,
        private val format: AdFormat,
        private val timeout: Int,
        private val placement: String,
        private val paidEventCallback: (Double) -> Unit,
        private val impressionCallback: () -> Unit
    ) : BannerAdListener {
        override fun onLoadSuccessed(ids: MBridgeIds?) {
            // Makes the queue key unique per load: a key of "b1" becomes "b1_" followed by the
            // current milliseconds. Each later success on the same holder appends another suffix.
            holder.element += "_" + System.currentTimeMillis()
            // An Android View may have only one parent, so the banner is detached before being
            // added to the new wrapper; removeAllViews on the old parent also removes any other
            // children it had.
            bannerView.getParent()?.let { parent ->
                if (parent is ViewGroup) {
                    parent.removeAllViews()
                }
            }
            // The wrapper FrameLayout is centered and sized to the banner's dp size converted to
            // pixels, the same size given to the banner view itself.
            val bannerLayout = FrameLayout(context)
            val bannerParam = FrameLayout.LayoutParams(
                adapter.dpToPx(context, size.getWidth().toFloat()),
                adapter.dpToPx(context, size.getHeight().toFloat()),
                Gravity.CENTER
            )
            bannerLayout.setLayoutParams(bannerParam)
            bannerLayout.removeAllViews()
            bannerView.layoutParams = ViewGroup.LayoutParams(
                adapter.dpToPx(context, size.width.toFloat()),
                adapter.dpToPx(context, size.height.toFloat())
            )
            bannerLayout.addView(bannerView)
            // Unlike the full-screen formats, the banner entry records its width and height in dp
            // as BannerSize reports them.
            val crackleAd = CrackleAd(amount, size.width, size.height)
            // The queued object is the single wrapper layout, keyed by the timestamped holder
            // value.
            CrackleAdManager.addAdToQueue(
                context.applicationContext,
                adapter.name,
                format,
                listOf(bannerLayout),
                if (timeout <= 0) {
                    55
                } else {
                    timeout
                },
                placement,
                crackleAd,
                holder.element
            )
            paidEventCallback(amount / 1000.0)
            listener.onAdLoaded(amount)
        }

        /**
         * Failure releases the banner view; Mintegral gives no code here, so the error code is 0.
         */
        override fun onLoadFailed(ids: MBridgeIds?, message: String?) {
            bannerView.release()
            listener.onAdFailedToLoad(AdsError(errorCode = 0, errorMessage = message ?: ""))
        }

        /**
         * An impression removes the queued entry under the same key used when it was added, then
         * runs the caller's impression callback.
         */
        override fun onLogImpression(ids: MBridgeIds?) {
            CrackleAdManager.removeImpressionAds(holder.element)
            impressionCallback()
        }

        override fun onClick(ids: MBridgeIds?) {
            listener.onAdClicked()
        }

        override fun closeFullScreen(ids: MBridgeIds?) {}

        override fun showFullScreen(ids: MBridgeIds?) {}

        override fun onCloseBanner(ids: MBridgeIds?) {}

        override fun onLeaveApp(ids: MBridgeIds?) {}
    }

    /**
     * Handles one native load, building a view from the first campaign and queueing it with the
     * handler.
     */
    class NativeLoadListener(
        private val listener: CrackleAdViewAdListener,
        private val handler: MBBidNativeHandler,
        private val holder: Ref.ObjectRef<String>,
        private val context: Context,
        private val amount: Double,
        private val format: AdFormat,
        private val adapter: ZZS5,
        private val timeout: Int,
        private val placement: String,
        private val paidEventCallback: (Double) -> Unit,
        private val impressionCallback: () -> Unit
    ) : NativeListener.NativeAdListener {
        override fun onAdLoaded(campaigns: MutableList<Campaign>?, template: Int) {
            // A null or empty campaign list counts as a failure: the bid is released, the listener
            // gets the internal error, and the list and template value are logged.
            if (campaigns == null || campaigns.isEmpty()) {
                handler.bidRelease()
                listener.onAdFailedToLoad(adapter.internalErrorMsg)
                CrackleAdManager.logError(
                    StringBuilder("ssp=s").append(adapter.name).append("&core=1.2.4&sv=").append(adapter.sdkVersion).append("&av=1.2.4.0").toString(),
                    "banner?p0=$campaigns&p1=$template"
                )
            } else {
                // Same key suffixing as the banner, so onLoggingImpression can remove the entry.
                holder.element += "_" + System.currentTimeMillis()
                // Defaults are a 320x50 dp centered layout and a CrackleAd of 320x50 with a view
                // binder that has no body, media or star-rating slot; any format other than the
                // two checked below keeps these.
                val nativeLayout = RelativeLayout(context)
                var nativeParam = FrameLayout.LayoutParams(
                    adapter.dpToPx(context, 320f),
                    adapter.dpToPx(context, 50f)
                )
                nativeParam.gravity = Gravity.CENTER
                nativeLayout.setLayoutParams(nativeParam)
                val crackleAd = CrackleAd(amount, 320, 50)
                var binder = CrackleNativeAdViewBinder.Builder(R.layout.b)
                    .setHeadlineTextViewId(R.id.e)
                    .setAdvertiserTextViewId(R.id.h)
                    .setIconImageViewId(R.id.a)
                    .setOptionsContentViewGroupId(R.id.f)
                    .setCallToActionButtonId(R.id.d).build()
                // AdFormat.LB switches to 320x100 and a layout that adds body text and star
                // rating; AdFormat.RB switches to 300x250 and also adds a media view. The
                // CrackleAd size is changed to match.
                if (format is AdFormat.LB) {
                    nativeParam = FrameLayout.LayoutParams(
                        adapter.dpToPx(context, 320f),
                        adapter.dpToPx(context, 100f)
                    )
                    nativeParam.gravity = Gravity.CENTER
                    nativeLayout.setLayoutParams(nativeParam)
                    crackleAd.height = 100
                    binder = CrackleNativeAdViewBinder.Builder(R.layout.c)
                        .setHeadlineTextViewId(R.id.e)
                        .setBodyTextViewId(R.id.c)
                        .setAdvertiserTextViewId(R.id.h)
                        .setIconImageViewId(R.id.a)
                        .setStarRatingContentViewGroupId(R.id.g)
                        .setOptionsContentViewGroupId(R.id.f)
                        .setCallToActionButtonId(R.id.d).build()
                } else if (format == AdFormat.RB) {
                    nativeParam = FrameLayout.LayoutParams(
                        adapter.dpToPx(context, 300f),
                        adapter.dpToPx(context, 250f)
                    )
                    nativeParam.gravity = Gravity.CENTER
                    nativeLayout.setLayoutParams(nativeParam)
                    crackleAd.width = 300
                    crackleAd.height = 250
                    binder = CrackleNativeAdViewBinder.Builder(R.layout.d)
                        .setHeadlineTextViewId(R.id.e)
                        .setBodyTextViewId(R.id.c)
                        .setAdvertiserTextViewId(R.id.h)
                        .setIconImageViewId(R.id.a)
                        .setMediaContentViewGroupId(R.id.b)
                        .setStarRatingContentViewGroupId(R.id.g)
                        .setOptionsContentViewGroupId(R.id.f)
                        .setCallToActionButtonId(R.id.d).build()
                }
                // Only campaigns[0] is shown; any further campaigns are not used.
                nativeLayout.removeAllViews()
                nativeLayout.addView(
                    adapter.showNativeAd(
                        context,
                        adapter.convertToCrackleNativeAd(campaigns[0], handler, context),
                        binder
                    )
                )
                // The queued object is the list [nativeLayout, handler], so the handler stays
                // reachable with the view.
                CrackleAdManager.addAdToQueue(
                    context.applicationContext,
                    adapter.name,
                    format,
                    listOf(nativeLayout, handler),
                    if (timeout <= 0) {
                        55
                    } else {
                        timeout
                    },
                    placement,
                    crackleAd,
                    holder.element
                )
                paidEventCallback(amount / 1000.0)
                listener.onAdLoaded(amount)
            }
        }

        /**
         * Load error: the bid is released and the failure reported with code 0; a null message
         * becomes an empty string.
         */
        override fun onAdLoadError(message: String?) {
            handler.bidRelease()
            listener.onAdFailedToLoad(AdsError(errorCode = 0, errorMessage = message ?: ""))
        }

        /**
         * Removes the queued entry by its timestamped key, then runs the impression callback.
         */
        override fun onLoggingImpression(adSourceType: Int) {
            CrackleAdManager.removeImpressionAds(holder.element)
            impressionCallback()
        }

        /**
         * A click is passed to the Crackle listener without the campaign.
         */
        override fun onAdClick(campaign: Campaign?) {
            listener.onAdClicked()
        }

        /**
         * Frame loading is not used.
         */
        override fun onAdFramesLoaded(frames: MutableList<Frame>?) {}
    }

    /**
     * Handles one interstitial load; unlike the splash path, the queued object is the handler
     * itself, not a list.
     */
    class InterstitialLoadListener(
        private val amount: Double,
        private val handler: MBBidNewInterstitialHandler,
        private val context: Context,
        private val adapter: ZZS5,
        private val timeout: Int,
        private val placement: String,
        private val paidEventCallback: (Double) -> Unit,
        private val adListener: CrackleAdListener
    ) : NewInterstitialListener {

        /**
         * Campaign success alone does nothing; queueing waits for the resources to finish loading.
         */
        override fun onLoadCampaignSuccess(ids: MBridgeIds?) {
        }

        /**
         * Same three paths as the splash listener, with isBidReady as the readiness test and a
         * CrackleAd of 0 by 0.
         */
        override fun onResourceLoadSuccess(ids: MBridgeIds?) {

            val crackleAd = CrackleAd(amount, 0, 0)
            if (CrackleAdManager.isAbTestEnabled()) {
                if (!handler.isBidReady) {
                    // Not ready yet: wait for readiness before queueing the ad
                    CrackleAdManager.waitUntilAdReady(
                        StringBuilder("ssp=s").append(adapter.name).append("&core=1.2.4&sv=").append(adapter.sdkVersion).append("&av=1.2.4.0").toString(),
                        if (timeout <= 0) {
                            55
                        } else {
                            timeout
                        },
                        { handler.isBidReady },
                        { t ->
                            paidEventCallback(amount / 1000.0)
                            // The value t given to this callback takes the place of the timeout
                            // argument.
                            CrackleAdManager.addAdToQueue(context.applicationContext, adapter.name, AdFormat.InterstitialFormat, handler, t, placement, crackleAd, "")
                        },
                        { adListener.onAdFailedToLoad(adapter.internalErrorMsg) },
                        { adListener.onAdLoaded(amount) },
                        {
                            // Cleanup callback: clears the interstitial flag and the cached video,
                            // the same steps as onResourceLoadFail.
                            isInterstitialAdCalled.set(false)
                            handler.clearVideoCache()
                        }
                    )
                } else {
                    CrackleAdManager.addAdToQueue(
                        context.applicationContext,
                        adapter.name,
                        AdFormat.InterstitialFormat,
                        handler,
                        if (timeout <= 0) {
                            55
                        } else {
                            timeout
                        },
                        placement,
                        crackleAd,
                        ""
                    )
                    paidEventCallback(amount / 1000.0)
                    adListener.onAdLoaded(amount)
                }
            } else {
                CrackleAdManager.addAdToQueue(
                    context.applicationContext,
                    adapter.name,
                    AdFormat.InterstitialFormat,
                    handler,
                    if (timeout <= 0) {
                        55
                    } else {
                        timeout
                    },
                    placement,
                    crackleAd,
                    ""
                )
                paidEventCallback(amount / 1000.0)
                adListener.onAdLoaded(amount)
            }
        }

        /**
         * Resets the flag and clears cached video before reporting, so a new interstitial load can
         * start.
         */
        override fun onResourceLoadFail(ids: MBridgeIds?, message: String?) {
            isInterstitialAdCalled.set(false)
            handler.clearVideoCache()
            adListener.onAdFailedToLoad(AdsError(errorCode = 0, errorMessage = message ?: ""))
        }

        /**
         * Show-time callbacks from here down do nothing in this listener.
         */
        override fun onAdShow(ids: MBridgeIds?) {

        }

        override fun onShowFail(ids: MBridgeIds?, message: String?) {

        }

        override fun onAdClose(ids: MBridgeIds?, rewardInfo: RewardInfo?) {

        }

        override fun onAdCloseWithNIReward(ids: MBridgeIds?, rewardInfo: RewardInfo?) {

        }

        override fun onAdClicked(ids: MBridgeIds?) {

        }

        override fun onVideoComplete(ids: MBridgeIds?) {
        }

        override fun onEndcardShow(ids: MBridgeIds?) {
        }

    }

    /** The Mintegral SSP this core serves: its name, versions, error and views are the ones used above. */
    private val adapter get() = ZZS12.instance
    /**
     * Each of these members forwards to ZZS12.instance at every access, so the values are never
     * cached here.
     */
    val name get() = adapter.name
    val sdkVersion get() = adapter.sdkVersion
    val internalErrorMsg get() = adapter.internalErrorMsg

    fun dpToPx(context: Context, dp: Float) = adapter.dpToPx(context, dp)

    fun showNativeAd(context: Context, ad: CrackleNativeAd, binder: CrackleNativeAdViewBinder) =
        adapter.showNativeAd(context, ad, binder)

    fun convertToCrackleNativeAd(campaign: Campaign, handler: MBBidNativeHandler, context: Context) =
        adapter.convertToCrackleNativeAd(campaign, handler, context)

    /**
     * Shared with InitializedCheck and SdkInitListener in init; once true, later init calls skip
     * starting the SDK.
     */
    private val initialized = AtomicBoolean(false)
    /**
     * Application context stored by init; while it is null, updateUserInfo sends no consent
     * status.
     */
    private var context: Context? = null

    /**
     * Starts the Mintegral SDK with [appKey] ("appId~appKey"); [initListener] runs once it is up, at
     * once when it already is. A failed start is tried again every 10 s, 5 times in all.
     */
    fun init(context: Context, appKey: String, classPath: String, initDelay: Int, crackleId: String, initListener: ImpressionCallback) {
        // Stored before the early return, so updateUserInfo has a context even when the SDK was
        // already started.
        this.context = context.applicationContext
        if (initialized.get()) {
            initListener()
            return
        }
        // The callback is added to MintegralAdapterState.initCallbacks instead of being run now.
        MintegralAdapterState.initCallbacks.add(initListener)
        // An appKey of "id~key" gives app id "id" and key "key"; with no "~" the key falls back to
        // an empty string through getOrElse.
        val ids = appKey.split("~")
        MintegralAdapterState.appId = ids[0]
        val sdk = MBridgeSDKFactory.getMBridgeSDK()
        TaskExecutor.runRepeatingTaskUntil(0, 10, TimeUnit.SECONDS, 5, InitializedCheck(initialized), { attempt ->
            TaskExecutor.runOnMainThread {
                // Each attempt calls sdk.init on the main thread; the attempt number, appKey and
                // this core go to SdkInitListener, which shares the initialized flag.
                sdk.init(sdk.getMBConfigurationMap(ids[0], ids.getOrElse(1) { "" }), context.applicationContext,
                    SdkInitListener(initialized, attempt, appKey, this))
            }
        })
    }

    /** Hands the publisher's privacy choices to the Mintegral SDK before a load. */
    fun updateUserInfo() {
        // A true consent is sent as 1 and false as 0; a null consent or a missing context sends
        // nothing. A null do-not-track status is also left unsent.
        val sdk = MBridgeSDKFactory.getMBridgeSDK()
        CrackleSettings.gdprConsent?.let { consent ->
            context?.let { sdk.setConsentStatus(it, if (consent) 1 else 0) }
        }
        CrackleSettings.doNotTrackStatus?.let { sdk.setDoNotTrackStatus(it) }
    }
}
