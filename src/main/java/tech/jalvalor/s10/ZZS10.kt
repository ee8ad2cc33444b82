/*
 * Adapts the RTB SDK to the mediation core's SSP contract. It declares which formats it serves,
 * initializes the SDK, and loads, shows and destroys banner, interstitial, rewarded,
 * rewarded-interstitial and app-open ads. Banner and unified loads both reach the private
 * loadBannerAd, which runs on the main thread, while full-screen loads and shows go through
 * loadFullScreen and showFullScreen on background tasks, which report any thrown error and turn it
 * into a failure callback. Loading attaches a load-phase listener to each SDK ad object, and
 * showing swaps it for a show-phase listener picked by the ad's runtime type. Rewarded loads race
 * the rewarded ad against add-on interstitials through a shared counter and flag.
 */
package tech.jalvalor.s10

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView

import androidx.annotation.Keep

import app.functions.PaidEventCallback

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleSettings
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdBidListener
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.AdSize
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbBannerView
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbRewardedAd
import kotlin.jvm.internal.Ref
import tech.jalvalor.rtb.AppOpenAdListener
import tech.jalvalor.rtb.RtbBannerViewListener
import tech.jalvalor.rtb.CountedInterstitialListener
import tech.jalvalor.rtb.CountedRewardedListener
import tech.jalvalor.rtb.CountedRtbInterstitialListener
import tech.jalvalor.rtb.CountedRtbRewardedListener
import tech.jalvalor.rtb.InterstitialAdListener
import tech.jalvalor.rtb.InterstitialInRewardedAdListener
import tech.jalvalor.rtb.InterstitialInRewardedIntAdListener
import tech.jalvalor.rtb.PlainInterstitialListener
import tech.jalvalor.rtb.RewardedAdListener
import tech.jalvalor.rtb.RewardedInterstitialAdListener
import tech.jalvalor.rtb.SingleInterstitialListener

/**
 * Keep stops this class from being removed or renamed when the app's code is shrunk.
 */
@Keep
class ZZS10 : SSP {
    override val name: String
        get() = "10"

    override val sdkVersion: String
        get() = "2.2.18"

    override val adapterVersion: String
        get() = "1.2.4.0"

    override val isInitRequired: Boolean
        get() = true

    override val isCachingSupported: Boolean
        get() = false

    /**
     * getBid below has an empty body, in line with bidding being declared unsupported here.
     */
    override val isBidSupported: Boolean
        get() = false

    /**
     * B, U, LB, LU, AB and AU are matched by type with is, while RB, RU, LeB and LeU are compared
     * with ==. Each format accepted here also needs its own branch in toCrackleRtbAdSize, or it
     * falls into that function's else branch and gets the plain banner sizes.
     */
    override fun isBannerAdSupported(adFormat: AdFormat): Boolean =
        adFormat is AdFormat.B || adFormat is AdFormat.U || adFormat is AdFormat.LB ||
            adFormat is AdFormat.LU || adFormat == AdFormat.RB ||
            adFormat == AdFormat.RU || adFormat is AdFormat.AB || adFormat is AdFormat.AU ||
            adFormat == AdFormat.LeB || adFormat == AdFormat.LeU

    override val isInterstitialSupported: Boolean
        get() = true

    override val isRewardedSupported: Boolean
        get() = true

    override val isRewardedInterstitialSupported: Boolean
        get() = true

    override val isNativeAdSupported: Boolean
        get() = false

    override fun canSetFloorPriceProgrammatically(): Boolean = true

    override fun canPassKeyValueInReporting(): Int = 0

    /**
     * Only rewarded and rewarded-interstitial requests accept add-on ids, which arrive in addOnAdUnits
     * and are loaded in parallel.
     */
    override fun isAddOnAdUnitIdSupported(adFormat: AdFormat) =
        listOf(AdFormat.R, AdFormat.RI).contains(adFormat)

    override val isAppOpenSupported: Boolean
        get() = true

    override val isCompatibleWithPublisher: Boolean
        get() = true

    /**
     * Returns at once, because all the work runs on a background task. initCallback is not called
     * here directly but handed to the SDK as the completion block of CrackleRtbSdk.init.
     */
    override fun init(
        context: Context,
        appKey: String,
        classPath: String,
        initDelay: Int,
        crackleId: String,
        initCallback: () -> Unit,
    ) {
        TaskExecutor.runBackgroundTask {
            try {
                // The publisher id and the COPPA flag are both set before CrackleRtbSdk.init is
                // called.
                CrackleRtbSdk.pubId = crackleId
                // Child-directed traffic is flagged for COPPA
                if (CrackleSettings.isChildUser == true) {
                    // isChildUser is compared with true, so a null value counts as not a child
                    // user. The flag is only ever set to 1 here and never cleared.
                    CrackleRtbSdk.coppa.set(1)
                }

                CrackleRtbSdk.init(context) {
                    initCallback()
                }
            } catch (throwable: Throwable) {
                // The exception is reported with the adapter's tag and then swallowed, so nothing
                // is rethrown to the caller of init.
                CrackleAdManager.reportSspException(
                    throwable.stackTraceToString(),
                    "ssp=s${name}&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                )
            }
        }
    }

    override val isAdAttributionEnabled: Boolean
        get() = false

    /**
     * When isNormalBanner is true, the whole requested format list is replaced by a single B. For
     * example, [LB, RB] becomes [B], which requests only BANNER and CUSTOM(300, 50). adData,
     * addOnAdUnits and extras are not passed on.
     */
    override fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        callback: () -> Unit,
        paidEventCallback: PaidEventCallback,
        floorPrice: Double,
        adData: Any,
        addOnAdUnits: Map<AdFormat, String>,
        timeoutMs: Long,
        extras: Bundle,
        adExpiryTime: Int,
        isNormalBanner: Boolean,
        crackleAdUnitId: String,
        adRequestId: String
    ) {
        loadBannerAd(
            context, adUnitId, if (isNormalBanner) listOf(AdFormat.B()) else adFormat,
            crackleAdViewAdListener, callback, paidEventCallback,
            floorPrice, timeoutMs, adExpiryTime, crackleAdUnitId, adRequestId
        )
    }

    /**
     * Shared by the banner and unified entry points. Everything runs in one main-thread block,
     * where the banner view is created, configured, given its listener and started.
     */
    private fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        listener: CrackleAdViewAdListener,
        callback: () -> Unit,
        paidEventCallback: PaidEventCallback,
        floorPrice: Double,
        timeoutMs: Long,
        adExpiryTime: Int,
        crackleAdUnitId: String,
        adRequestId: String
    ) {
        TaskExecutor.runOnMainThread {
            try {
                val bannerView = CrackleRtbBannerView(context)
                // Placeholder ad unit ids are scoped to the host app's package
                bannerView.setAdUnit(if (adUnitId.contains(DEFAULT_BANNER))
                    "${DEFAULT_BANNER}_${context.packageName}"
                else adUnitId)
                // flatMap joins the size lists of all formats without removing duplicates. For
                // example, [B, LB] gives BANNER, CUSTOM(300, 50), LARGE, BANNER, CUSTOM(300, 100),
                // CUSTOM(300, 50).
                bannerView.setAdSizes(adFormat.flatMap { it.toCrackleRtbAdSize() })
                bannerView.setFloorPrice(floorPrice)
                // The queue key starts as the ad unit id and gets the load time appended.
                bannerView.setListener(
                    RtbBannerViewListener(
                        listener, Ref.ObjectRef<String>().apply { element = adRequestId }, callback, bannerView, this,
                        context, adFormat, adExpiryTime, crackleAdUnitId, paidEventCallback
                    )
                )
                // The listener gets a mutable Ref holder whose first value is adRequestId, not the
                // ad unit id. It also gets the banner view, this adapter and the request's expiry
                // and ids. The view is started last, after size, floor price and listener are all
                // in place.
                bannerView.loadAndShowAd(timeoutMs)
            } catch (throwable: Throwable) {
                CrackleAdManager.reportSspException(
                    throwable.stackTraceToString(),
                    "ssp=s${name}&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                )
                // A failure while setting up the view reaches the listener as one onAdFailedToLoad
                // with code -1. The callback parameter is not invoked on this path.
                listener.onAdFailedToLoad(internalErrorMsg)
            }
        }
    }

    /**
     * Native ads are declared unsupported, and this load has an empty body, so no listener
     * callback fires.
     */
    override fun loadNativeAd(
        context: Context,
        adUnitId: String,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        callback: () -> Unit,
        paidEventCallback: PaidEventCallback,
        floorPrice: Double,
        adData: Any,
        timeoutMs: Long,
        extras: Bundle,
        adExpiryTime: Int,
        crackleAdUnitId: String,
        adRequestId: String,
    ) {}

    override fun getBid(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        floorPrice: Double,
        addOnAdUnits: Map<AdFormat, String>,
        isNormalBanner: Boolean,
        crackleAdUnitId: String,
        crackleInAppListener: AdBidListener,
    ) {}

    /** Loads one RTB full-screen ad with [listener] on a background task; setup errors fail the load. */
    private fun loadFullScreen(crackleAdListener: CrackleAdListener, load: () -> Unit) {
        // Only exceptions thrown while load itself runs are caught here. Outcomes that the SDK
        // reports later arrive through the listeners that load attaches.
        TaskExecutor.runBackgroundTask {
            try {
                load()
            } catch (throwable: Throwable) {
                CrackleAdManager.reportSspException(
                    throwable.stackTraceToString(),
                    "ssp=s${name}&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                )
                // Each caught exception gives the caller exactly one onAdFailedToLoad, after the
                // stack trace has been reported.
                crackleAdListener.onAdFailedToLoad(internalErrorMsg)
            }
        }
    }

    /**
     * An id containing DefaultInterstitial anywhere is replaced by "DefaultInterstitial_" plus the
     * package name, so "DefaultInterstitial" in an app named com.example.app becomes
     * "DefaultInterstitial_com.example.app". Any other id is used unchanged.
     */
    override fun loadInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        callback: () -> Unit,
        paidEventCallback: PaidEventCallback,
        floorPrice: Double,
        adData: Any,
        addOnAdUnits: Map<AdFormat, String>,
        timeoutMs: Long,
        extras: Bundle,
        adExpiryTime: Int,
        crackleAdUnitId: String,
    ) = loadFullScreen(crackleAdListener) {
        val ad = CrackleRtbInterstitialAd(
            if (adUnitId.contains(DEFAULT_INTERSTITIAL))
                "${DEFAULT_INTERSTITIAL}_${context.packageName}" else adUnitId
        )
        ad.setListener(PlainInterstitialListener(crackleAdListener, context, this, ad, adExpiryTime, crackleAdUnitId, paidEventCallback))
        ad.load(context, floorPrice, timeoutMs)
    }

    /**
     * Loads a rewarded ad together with the add-on interstitials in [addOnAdUnits]; the first to load is
     * reported, and failure only once all of them failed. [rewardedInterstitial] queues them as
     * rewarded interstitials.
     */
    private fun loadRewardedGroup(
        context: Context, adUnitId: String, crackleAdListener: CrackleAdListener, paidEventCallback: PaidEventCallback,
        floorPrice: Double, addOnAdUnits: Map<AdFormat, String>, timeoutMs: Long, adExpiryTime: Int, crackleAdUnitId: String,
        rewardedInterstitial: Boolean,
    ) = loadFullScreen(crackleAdListener) {
        // Shared with every listener of this group and with the unsupported-format branch below.
        // It starts false, and that branch reports failure only while it is still false.
        val isCountDone = AtomicBoolean(false)
        // The rewarded ad plus every add-on ad still pending
        val countOfDone = AtomicInteger(addOnAdUnits.size + 1)
        val rewardedAd = CrackleRtbRewardedAd(
            if (adUnitId.contains(DEFAULT_REWARDED))
                "${DEFAULT_REWARDED}_${context.packageName}" else adUnitId
        )
        // The rewardedInterstitial flag picks the listener family for the rewarded ad and for each
        // add-on interstitial, so the same group logic serves both public entry points.
        rewardedAd.setListener(
            if (rewardedInterstitial) CountedRtbRewardedListener(countOfDone, isCountDone, crackleAdListener, context, this, rewardedAd, adExpiryTime, crackleAdUnitId, paidEventCallback)
            else CountedRewardedListener(countOfDone, isCountDone, crackleAdListener, context, this, rewardedAd, adExpiryTime, crackleAdUnitId, paidEventCallback)
        )
        rewardedAd.load(context, floorPrice, timeoutMs)

        // Only AdFormat.I entries are loaded, and their ids are passed to the SDK unchanged,
        // without the DefaultInterstitial substitution used for the main id. All loads are started
        // back to back, so they run in parallel with the rewarded ad.
        for ((adFormat, addOnAdUnitId) in addOnAdUnits) {
            if (adFormat is AdFormat.I) {
                val interstitialAd = CrackleRtbInterstitialAd(addOnAdUnitId)
                interstitialAd.setListener(
                    if (rewardedInterstitial) CountedRtbInterstitialListener(countOfDone, isCountDone, crackleAdListener, context, this, interstitialAd, adExpiryTime, crackleAdUnitId, paidEventCallback)
                    else CountedInterstitialListener(countOfDone, isCountDone, crackleAdListener, context, this, interstitialAd, adExpiryTime, crackleAdUnitId, paidEventCallback)
                )
                interstitialAd.load(context, floorPrice, timeoutMs)
            } else {
                // An unsupported format in addOnAdUnits still counts as one finished ad. Otherwise the
                // count could never reach 0 and the failure would never be reported.
                CrackleAdManager.reportSspException(
                    "UnknownAdFormatToShowInRewarded?key=$adFormat",
                    "ssp=s${name}&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                )
                // decrementAndGet is atomic, so this branch and the listeners can count down from
                // different threads. For example, with addOnAdUnits {I, B} the count starts at 3,
                // and the B entry takes it to 2 here, so nothing is reported yet.
                if (countOfDone.decrementAndGet() == 0 && !isCountDone.get()) {
                    crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                }
            }
        }
    }

    /**
     * Rewarded requests use the plain Counted listeners (rewardedInterstitial = false).
     */
    override fun loadRewardedAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        callback: () -> Unit,
        paidEventCallback: PaidEventCallback,
        floorPrice: Double,
        adData: Any,
        addOnAdUnits: Map<AdFormat, String>,
        timeoutMs: Long,
        extras: Bundle,
        adExpiryTime: Int,
        crackleAdUnitId: String,
    ) = loadRewardedGroup(context, adUnitId, crackleAdListener, paidEventCallback, floorPrice, addOnAdUnits, timeoutMs, adExpiryTime, crackleAdUnitId, false)

    /**
     * Same group load as loadRewardedAd, but with the Rtb-prefixed Counted listeners
     * (rewardedInterstitial = true).
     */
    override fun loadRewardedInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        callback: () -> Unit,
        paidEventCallback: PaidEventCallback,
        floorPrice: Double,
        adData: Any,
        addOnAdUnits: Map<AdFormat, String>,
        timeoutMs: Long,
        extras: Bundle,
        adExpiryTime: Int,
        crackleAdUnitId: String,
    ) = loadRewardedGroup(context, adUnitId, crackleAdListener, paidEventCallback, floorPrice, addOnAdUnits, timeoutMs, adExpiryTime, crackleAdUnitId, true)

    /**
     * Uses the same private banner path as loadBannerAd, but a normal banner is forced to a single
     * U instead of B. With AdFormat.U the sizes are BANNER and CUSTOM(300, 50).
     */
    override fun loadUnifiedAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        callback: () -> Unit,
        paidEventCallback: PaidEventCallback,
        floorPrice: Double,
        adData: Any,
        addOnAdUnits: Map<AdFormat, String>,
        timeoutMs: Long,
        extras: Bundle,
        adExpiryTime: Int,
        isNormalBanner: Boolean,
        crackleAdUnitId: String,
        nativeAdUnitId: String,
        adRequestId: String,
    ) {
        loadBannerAd(
            context, adUnitId, if (isNormalBanner) listOf(AdFormat.U()) else adFormat,
            crackleAdViewAdListener, callback, paidEventCallback,
            floorPrice, timeoutMs, adExpiryTime, crackleAdUnitId, adRequestId
        )
    }

    /**
     * App-open ads are loaded as RTB interstitials under the DefaultInterstitial substitution
     * rule, with SingleInterstitialListener instead of the listener the interstitial path uses.
     */
    override fun loadAppOpenAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        callback: () -> Unit,
        paidEventCallback: PaidEventCallback,
        floorPrice: Double,
        adData: Any,
        addOnAdUnits: Map<AdFormat, String>,
        timeoutMs: Long,
        extras: Bundle,
        adExpiryTime: Int,
        crackleAdUnitId: String
    ) = loadFullScreen(crackleAdListener) {
        val ad = CrackleRtbInterstitialAd(
            if (adUnitId.contains(DEFAULT_INTERSTITIAL))
                "${DEFAULT_INTERSTITIAL}_${context.packageName}" else adUnitId
        )
        ad.setListener(SingleInterstitialListener(crackleAdListener, context, this, ad, adExpiryTime, crackleAdUnitId, paidEventCallback))
        ad.load(context, floorPrice, timeoutMs)
    }

    /**
     * Shows [ad] with the show-phase listener [show] picks for its type (null: a type this format
     * does not show). Every unsuccessful attempt gives exactly one onAdFailedToShow.
     */
    private fun showFullScreen(activity: Activity, ad: Any, crackleAdListener: CrackleAdListener, show: (Any) -> Boolean) {
        // Every path either returns after a successful show or ends in the single onAdFailedToShow
        // at the bottom.
        TaskExecutor.runBackgroundTask {
            try {
                // Returning here is the only way to skip the failure callback. A false result
                // means wrong type or not ready, and it is reported with the ad's toString before
                // falling through.
                if (show(ad)) return@runBackgroundTask
                CrackleAdManager.reportSspException(
                    "ad=${ad}",
                    "ssp=s${name}&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                )
            } catch (throwable: Throwable) {
                CrackleAdManager.reportSspException(
                    throwable.stackTraceToString(),
                    "ssp=s${name}&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                )
            }
            // Reached after both the unmatched case and a thrown exception, always with the -1
            // "Internal Error" value.
            crackleAdListener.onAdFailedToShow(internalErrorMsg)
        }
    }

    /**
     * Only a ready CrackleRtbInterstitialAd is shown. Any other object, or one not yet ready,
     * makes the lambda return false and leads to onAdFailedToShow.
     */
    override fun showInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        callback: () -> Unit,
        paidEventCallback: PaidEventCallback,
        adDurationInSec: Int,
    ) = showFullScreen(activity, ad, crackleAdListener) {
        // Replaces the listener set during load. From here on only show events are forwarded.
        if (it is CrackleRtbInterstitialAd && it.isReady()) {
            it.setListener(InterstitialAdListener(crackleAdListener, this, callback))
            it.show(activity)
            true
        } else false
    }

    override fun showRewardedAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        callback: () -> Unit,
        paidEventCallback: PaidEventCallback,
        adDurationInSec: Int,
    ) = showFullScreen(activity, ad, crackleAdListener) {
        // The ad passed in may be either the rewarded ad or an add-on interstitial from the group
        // load, so both types are accepted. The rewarded ad is checked first, and each branch
        // needs isReady() before the listener is swapped.
        when {
            it is CrackleRtbRewardedAd && it.isReady() -> {
                it.setListener(RewardedAdListener(crackleAdListener, this, callback, crackleUserRewardListener))
                it.show(activity)
                true
            }
            // An add-on interstitial that loaded first rewards its close.
            it is CrackleRtbInterstitialAd && it.isReady() -> {
                it.setListener(InterstitialInRewardedAdListener(crackleAdListener, crackleUserRewardListener, this, callback))
                it.show(activity)
                true
            }
            else -> false
        }
    }

    /**
     * Same type dispatch as showRewardedAd, but each branch installs the rewarded-interstitial
     * variant of its show listener.
     */
    override fun showRewardedInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        callback: () -> Unit,
        paidEventCallback: PaidEventCallback,
        adDurationInSec: Int,
    ) = showFullScreen(activity, ad, crackleAdListener) {
        when {
            it is CrackleRtbRewardedAd && it.isReady() -> {
                it.setListener(RewardedInterstitialAdListener(crackleAdListener, this, callback, crackleUserRewardListener))
                it.show(activity)
                true
            }
            it is CrackleRtbInterstitialAd && it.isReady() -> {
                it.setListener(InterstitialInRewardedIntAdListener(crackleAdListener, crackleUserRewardListener, this, callback))
                it.show(activity)
                true
            }
            else -> false
        }
    }

    /**
     * Matches the load side, where app-open ads were created as CrackleRtbInterstitialAd objects,
     * and installs AppOpenAdListener for the show phase.
     */
    override fun showAppOpenAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        callback: () -> Unit,
        paidEventCallback: PaidEventCallback,
        adDurationInSec: Int,
    ) = showFullScreen(activity, ad, crackleAdListener) {
        if (it is CrackleRtbInterstitialAd && it.isReady()) {
            it.setListener(AppOpenAdListener(crackleAdListener, this, callback))
            it.show(activity)
            true
        } else false
    }

    /**
     * Accepts either a container whose first child is the banner view or the banner view itself.
     * Anything that is not a ViewGroup is ignored.
     */
    override fun destroyBannerAd(ad: Any) {
        TaskExecutor.runOnMainThread {
            try {
                if (ad is ViewGroup) {
                    // removeAdAttribution only queues another main-thread task, so the attribution
                    // TextView is removed after the destroy calls below have already run.
                    removeAdAttribution(ad)
                    // getChildAt returns null for an empty container, and null fails the is check,
                    // so an empty group destroys nothing here.
                    val view = ad.getChildAt(0)
                    if (view is CrackleRtbBannerView) {
                        view.destroy()
                    }
                    if (ad is CrackleRtbBannerView) {
                        ad.destroy()
                        return@runOnMainThread
                    }
                }
            } catch (throwable: Throwable) {
                CrackleAdManager.reportSspException(
                    throwable.stackTraceToString(),
                    "ssp=s${name}&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                )
            }
        }
    }

    /**
     * The full-screen destroy methods have empty bodies, so the SDK ad objects are not released by
     * this adapter.
     */
    override fun destroyInterstitialAd(ad: Any) {}

    override fun destroyAppOpenAd(ad: Any) {}

    override fun destroyRewardedAd(ad: Any) {}

    override fun destroyRewardedInterstitialAd(ad: Any) {}

    override fun destroyNativeAd(ad: CrackleNativeAd) {}

    /**
     * Both native show methods return a new, empty FrameLayout, since no native ad is ever loaded
     * here.
     */
    override fun showNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        crackleNativeAdViewBinder: CrackleNativeAdViewBinder,
    ): ViewGroup = FrameLayout(context)

    override fun showMaxNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        mainView: View?,
        container: ViewGroup,
        mediaView: View?,
        clickableViews: List<View>,
    ): ViewGroup = FrameLayout(context)

    override fun registerWebView(webView: WebView) {}

    override fun setAppVolume(context: Context, volume: Double) {}

    /**
     * A getter, so each access builds a new AdsError with code -1 and message "Internal Error".
     */
    internal val internalErrorMsg: AdsError
        get() = AdsError(-1, "Internal Error")

    /**
     * Adds a small round badge showing dspName to the given container. The work is queued on the
     * main thread, and any failure is reported under ADD_AD_ATTR_EXCEPTION instead of being
     * thrown.
     */
    internal fun addAdAttribution(view: ViewGroup, context: Context, dspName: String) {
        TaskExecutor.runOnMainThread {
            try {
                val name = TextView(context)
                name.text = dspName
                // setTextSize with a plain float uses sp units, so this is 5sp text.
                name.setTextSize(5f)
                name.setTextColor(Color.WHITE)
                name.elevation = 1.5f
                name.gravity = Gravity.CENTER
                name.background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    // An alpha of 51 out of 255 gives a black fill at 20 percent opacity behind
                    // the white text.
                    setColor(Color.argb(51, 0, 0, 0))
                }
                // Converts 7dp to pixels and truncates the result. For example, at a density of
                // 2.625 this gives 18.375, stored as 18 px for both width and height.
                val sizeInDp = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 7f, context.resources.displayMetrics
                ).toInt()
                // The badge is added as the last child, with FrameLayout gravity pinning it to the
                // bottom center. Its elevation of 1.5 also lifts it above siblings that have no
                // elevation.
                view.addView(
                    name, FrameLayout.LayoutParams(sizeInDp, sizeInDp, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
                )
            } catch (throwable: Throwable) {
                CrackleAdManager.reportSspException(throwable.stackTraceToString(), "ADD_AD_ATTR_EXCEPTION")
            }
        }
    }

    /**
     * Removes only the first TextView child found, which may be any TextView in the container, not
     * only one added by addAdAttribution.
     */
    private fun removeAdAttribution(view: ViewGroup) {
        TaskExecutor.runOnMainThread {
            try {
                for (i in 0 until view.childCount) {
                    val child = view.getChildAt(i)
                    if (child is TextView) {
                        view.removeView(child)
                        // break is needed because removeView shifts later children down, while the
                        // loop range was fixed from the original childCount.
                        break
                    }
                }
            } catch (throwable: Throwable) {
                CrackleAdManager.reportSspException(throwable.stackTraceToString(), "ADD_AD_ATTR_EXCEPTION")
            }
        }
    }

    /**
     * Maps one format to the sizes the banner may accept. For example, LB gives LARGE, BANNER,
     * CUSTOM(300, 100) and CUSTOM(300, 50), and any format without a branch gets the plain banner
     * pair.
     */
    private fun AdFormat.toCrackleRtbAdSize(): List<AdSize> {
        return when {
            this is AdFormat.B || this is AdFormat.U || this is AdFormat.AB || this is AdFormat.AU -> {
                listOf(AdSize.BANNER, AdSize.CUSTOM(300, 50))
            }

            this is AdFormat.LB || this is AdFormat.LU -> {
                listOf(AdSize.LARGE, AdSize.BANNER, AdSize.CUSTOM(300, 100), AdSize.CUSTOM(300, 50))
            }

            this == AdFormat.RB || this == AdFormat.RU -> {
                listOf(AdSize.RECTANGLE, AdSize.CUSTOM(300, 100), AdSize.CUSTOM(300, 50))
            }

            this == AdFormat.LeB || this == AdFormat.LeU -> {
                listOf(AdSize.LEADERBOARD, AdSize.BANNER, AdSize.CUSTOM(300, 50))
            }

            else -> listOf(AdSize.BANNER, AdSize.CUSTOM(300, 50))
        }
    }

    companion object {
        /**
         * Matched with contains against incoming ad unit ids, so any id holding this text is
         * replaced by the text plus "_" and the package name.
         */
        private const val DEFAULT_BANNER = "DefaultBanner"
        private const val DEFAULT_INTERSTITIAL = "DefaultInterstitial"
        private const val DEFAULT_REWARDED = "DefaultRewardedVideo"

        /**
         * Created eagerly when the companion object is initialized, so getInstance always returns
         * this same object.
         */
        private val instance = ZZS10()

        /**
         * Keep preserves this accessor through code shrinking, along with the class itself.
         */
        @Keep
        fun getInstance(): ZZS10 = instance
    }
}
