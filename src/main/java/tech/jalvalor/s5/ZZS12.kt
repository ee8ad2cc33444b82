/*
 * Connects an ad SDK's reward-video, interstitial, splash, banner and native handlers to the SSP
 * interface that the mediation core calls. Each load splits an ad unit string on "~" into two
 * parts, brackets its work with SdkBridge.onStart and a delayed SdkBridge.onStop, and makes its
 * SDK calls inside a main-thread task. Full-screen and banner loads may carry add-on units; a
 * shared AtomicInteger and AtomicBoolean per request let the primary and add-on attempts run side
 * by side, so that one failure is reported only when no attempt is left. Three companion flags
 * reserve at most one handler per full-screen kind; this class clears them on load errors, on show
 * paths that find the ad not ready or that throw, and on destroy. Show methods dispatch on the
 * runtime type of the ad object, and native ads are wrapped as CrackleNativeAd and then bound into
 * the publisher's layout.
 */
package tech.jalvalor.s5

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.Keep

import app.ads.MintegralAdapterState
import app.ads.RewardListenerBridge
import app.ads.SdkBridge
import app.functions.ImpressionCallback
import app.functions.PaidEventCallback

import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.mbridge.msdk.nativex.view.MBMediaView
import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBConfiguration
import com.mbridge.msdk.out.MBNativeHandler
import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.widget.MBAdChoice

import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlin.jvm.internal.Ref

import tech.jalvalor.core_sdk.AdsError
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
import tech.jalvalor.mintegral.BannerLoadListener
import tech.jalvalor.mintegral.EmptyUserRewardListener
import tech.jalvalor.mintegral.NativeAdLoadListener
import tech.jalvalor.mintegral.NativeBidAdListener
import tech.jalvalor.mintegral.SplashLoadListener
import tech.jalvalor.mintegral.UserRewardListener

@Keep
class ZZS12 : SSP {

    override val isAdAttributionEnabled: Boolean get() {
        return true
    }

    override val name: String
        get() = "12"

    /**
     * Read on every access, and every logError call in this class reads it again through its tag
     * string. Reflection makes the static SDK_VERSION field accessible and reads it with a null
     * receiver. If the field is missing, cannot be accessed or is not a String, the empty catch
     * keeps the fallback string assigned first.
     */
    override val sdkVersion: String
        get() {
            var version = "MAL_17.0.91"
            try {
                val declaredField = MBConfiguration::class.java.getDeclaredField("SDK_VERSION")
                declaredField.isAccessible = true
                version = declaredField.get(null) as String
            } catch (e: Throwable) {
            }
            return version
        }

    override val adapterVersion: String
        get() = "1.2.4.0"

    override fun registerWebView(webView: WebView) {}

    override val isCompatibleWithPublisher: Boolean get() {
        return true
    }

    override val isInitRequired: Boolean get() {
        return true
    }

    override val isCachingSupported: Boolean get() {
        return true
    }

    override val isBidSupported: Boolean get() {
        return false
    }

    /**
     * True unless both the rewarded slot and the app-open slot are held. For example, with a
     * rewarded load in flight but no app-open handler reserved, this still returns true, because a
     * request with an AO add-on can still load through the free app-open slot.
     */
    override val isRewardedSupported: Boolean get() {
        return !isRewardedAdCalled.get() || !isAppOpenAdCalled.get()
    }

    /**
     * Same rule as rewarded, but it checks the interstitial slot, which only loadInterstitialAd
     * reserves.
     */
    override val isInterstitialSupported: Boolean get() {
        return !isInterstitialAdCalled.get() || !isAppOpenAdCalled.get()
    }

    /**
     * Checks the rewarded slot, because loadRewardedInterstitialAd reserves the same
     * isRewardedAdCalled flag as loadRewardedAd.
     */
    override val isRewardedInterstitialSupported: Boolean get() {
        return !isRewardedAdCalled.get() || !isAppOpenAdCalled.get()
    }

    override fun isBannerAdSupported(adFormat: AdFormat): Boolean {
        return true
    }

    override val isNativeAdSupported: Boolean get() {
        return true
    }

    /**
     * An app-open request has no add-ons, so only its own slot matters.
     */
    override val isAppOpenSupported: Boolean get() {
        return !isAppOpenAdCalled.get()
    }

    override fun canPassKeyValueInReporting(): Int {
        return 0
    }

    /**
     * Lists the formats whose requests may carry add-on units. B, LB, RB, LeB, AB, I, R and RI
     * return true. Any other format returns false, including AO and N, even though the load
     * methods below accept AO and N as add-on keys.
     */
    override fun isAddOnAdUnitIdSupported(adFormat: AdFormat): Boolean {
        return when (adFormat) {
            is AdFormat.B,
            is AdFormat.LB,
            is AdFormat.RB,
            is AdFormat.LeB,
            is AdFormat.AB,
            is AdFormat.I,
            is AdFormat.R -> {
                true
            }

            is AdFormat.RI -> {
                true
            }

            else -> {
                false
            }
        }
    }

    override fun canSetFloorPriceProgrammatically(): Boolean {
        return false
    }

    override fun init(
        context: Context,
        appKey: String,
        classPath: String,
        initDelay: Int,
        crackleId: String,
        initListener: ImpressionCallback
    ) {
        // Forwards every argument unchanged to ZZS5.instance. This class keeps no init state of
        // its own.
        ZZS5.instance.init(
            context,
            appKey,
            classPath,
            initDelay,
            crackleId,
            initListener
        )
    }

    override fun getBid(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        price: Double,
        addOnAdUnit: Map<AdFormat, String>,
        isNormalBanner: Boolean,
        crackleAdUnitId: String,
        crackleInAppListener: AdBidListener
    ) {
    }

    /**
     * Starts the rewarded load and any add-on loads inside a main-thread task and returns before
     * they run. Results reach crackleAdListener either from the listener objects created below or
     * from the synchronous failure branches in the task.
     */
    override fun loadRewardedAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        price: Double,
        adData: Any,
        addOnAdUnit: Map<AdFormat, String>,
        timeoutMs: Long,
        bundle: Bundle,
        adExpiryTime: Int,
        crackleAdUnitId: String
    ) {
        // Fails at once, before onStart, when nothing could load: the rewarded slot is held, there
        // are no add-ons and the app-open slot is held as well. If only the rewarded slot is held,
        // the request goes on; the slot check inside the task counts that as one failure, and the
        // add-ons can still succeed.
        if (isRewardedAdCalled.get() && addOnAdUnit.isEmpty() && isAppOpenAdCalled.get()) {
            crackleAdListener.onAdFailedToLoad(internalErrorMsg)
            return
        }
        // One outcome record per request, shared by every branch and listener below. The counter
        // starts at one for the primary unit plus one per add-on. A branch reports
        // onAdFailedToLoad only if its decrement reaches zero while isAdLoaded is still false.
        // Example: two add-ons give 3; a malformed primary id takes it to 2, an unsupported add-on
        // to 1, and only the third decrement, to 0, can report.
        val isAdLoaded = AtomicBoolean(false)
        val adFailCounter = AtomicInteger(addOnAdUnit.size + 1)
        // Each onStart here is balanced by an onStop scheduled MintegralAdapterState.timeout later at the end
        // of the main-thread block.
        SdkBridge.onStart(context)
        ZZS5.instance.updateUserInfo()
        TaskExecutor.runOnMainThread {
            val adLoadUnit = adUnitId.split("~")
            // The id must split into exactly two parts: "a~b" gives [a, b], while "ab" or "a~b~c"
            // goes to the else branch. Because && short-circuits, getAndSet reserves the rewarded
            // slot only for a well-formed id. A load that finds the slot already held also goes to
            // the else branch and leaves the slot as it is.
            if (adLoadUnit.size == 2 && !isRewardedAdCalled.getAndSet(true)) {
                try {
                    // The first and second split parts go to the constructor in that order,
                    // together with the context.
                    val rewardHandler = MBRewardVideoHandler(
                        context,
                        adLoadUnit[0],
                        adLoadUnit[1]
                    )
                    // The load listener receives the handler, the shared counter and isAdLoaded
                    // flag, the publisher listener, the price, the expiry and the paid-event
                    // callback, along with this adapter.
                    val loadCallbackListener = RewardedLoadListener(
                        rewardHandler,
                        adFailCounter,
                        isAdLoaded,
                        crackleAdListener,
                        price,
                        context,
                        this,
                        adExpiryTime,
                        crackleAdUnitId,
                        paidEventCallback
                    )
                    // At load time the reward listener is a UserRewardListener created here, not
                    // the publisher's. showRewardedAd attaches a new pair that wraps
                    // crackleUserRewardListener before calling show().
                    val rewardGrantListener = UserRewardListener()
                    RewardListenerBridge.attachRewardListener(
                        rewardHandler,
                        loadCallbackListener,
                        rewardGrantListener,
                        rewardHandler
                    )
                    // isMuted is set by setAppVolume when the app volume is zero. Mute is
                    // requested before load() so the loaded ad plays muted.
                    if (MintegralAdapterState.isMuted.get()) {
                        rewardHandler.playVideoMute(1)
                    }
                    // load() is called only after the listeners and the mute request are in place,
                    // so its callbacks reach loadCallbackListener.
                    rewardHandler.load()
                } catch (t: Throwable) {
                    // The slot is freed on any throw, so the next load can reserve it. The throw
                    // then counts as the primary unit's one decrement.
                    isRewardedAdCalled.set(false)
                    if (adFailCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                        crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                    }
                    CrackleAdManager.logError(
                        t.stackTraceToString(),
                        "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                    )
                }
            } else {
                // Reached for a malformed id or a held slot. The slot is not reset here, because
                // this request never reserved it.
                if (adFailCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                    crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                }
            }
            // Each add-on entry either decrements the counter here, on a synchronous failure, or
            // passes the counter on to the listener it starts.
            for (item in addOnAdUnit) {
                val addOnAdUnitSplit = item.value.split("~")
                when (item.key) {
                    is AdFormat.AO -> {
                        // Only AO add-ons are loaded in a rewarded request. The app-open slot is
                        // reserved the same way as the rewarded one: only for a two-part value,
                        // and a held slot counts as a failure.
                        if (addOnAdUnitSplit.size == 2 && !isAppOpenAdCalled.getAndSet(true)) {
                            try {
                                // The splash handler takes the two split parts without a context.
                                val splashHandler =
                                    MBSplashHandler(addOnAdUnitSplit[0], addOnAdUnitSplit[1])
                                // The splash load listener gets the same counter and isAdLoaded
                                // flag as the reward-video listener, so either unit type can
                                // settle the request.
                                splashHandler.setSplashLoadListener(
                                    RewardedAppOpenLoadListener(
                                        price,
                                        splashHandler,
                                        context,
                                        this,
                                        adExpiryTime,
                                        crackleAdUnitId,
                                        paidEventCallback,
                                        isAdLoaded,
                                        crackleAdListener,
                                        adFailCounter,
                                    )
                                )
                                splashHandler.preLoad()
                            } catch (t: Throwable) {
                                // The app-open slot is freed on a throw, just as the rewarded slot
                                // is in the primary branch.
                                isAppOpenAdCalled.set(false)
                                if (adFailCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                                    crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                                }
                                CrackleAdManager.logError(
                                    t.stackTraceToString(),
                                    "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                                )
                            }
                        } else {
                            if (adFailCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                                crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                            }
                        }
                    }

                    else -> {
                        // Any add-on format other than AO is counted as a failure and logged with
                        // its key and its split value.
                        if (adFailCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                            crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                        }
                        CrackleAdManager.logError(
                            "UnsupportedLoadInRwd?${item.key}&adUnitAddOn=$addOnAdUnitSplit",
                            "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                        )
                    }
                }
            }
            // Scheduled after every load call in the task has been issued, so the delay counts
            // from that moment and not from when a load finishes.
            TaskExecutor.runBackgroundTaskWithDelay(
                { SdkBridge.onStop(context) },
                MintegralAdapterState.timeout
            )
        }
    }

    /**
     * Dispatches on the runtime type of ad, which is either a reward-video handler or a splash
     * handler from an AO add-on. Every path that does not return right after starting a show falls
     * through to the single onAdFailedToShow at the end. Not-ready ads, throws and unknown types
     * therefore each report exactly one failure.
     */
    override fun showRewardedAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        adDurationInSec: Int
    ) {
        TaskExecutor.runOnMainThread {
            try {
                when (ad) {
                    is MBRewardVideoHandler -> {
                        try {
                            // A handler that is not ready is not kept: its slot is freed and its
                            // video cache cleared before the failure is reported.
                            if (ad.isReady) {
                                // These listeners replace the pair attached at load time, and the
                                // grant listener wraps the publisher's reward listener, so rewards
                                // go to the publisher from this point on.
                                val showListener = RewardedShowListener(
                                    crackleAdListener,
                                    ad,
                                    impressionCallback,
                                    this
                                )
                                val rewardGrantListener = RewardedGrantListener(crackleUserRewardListener)
                                RewardListenerBridge.attachRewardListener(
                                    ad,
                                    showListener,
                                    rewardGrantListener,
                                    ad
                                )
                                // Returning here skips the failure report at the end; later show
                                // events are left to showListener.
                                ad.show()
                                return@runOnMainThread
                            } else {
                                isRewardedAdCalled.set(false)
                                ad.clearVideoCache()
                                CrackleAdManager.logError(
                                    "RwdAdNotReadyInRwd?${ad.isReady}&ad=$ad",
                                    "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                                )
                            }
                        } catch (t: Throwable) {
                            isRewardedAdCalled.set(false)
                            CrackleAdManager.logError(
                                t.stackTraceToString(),
                                "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                            )
                        }
                    }

                    is MBSplashHandler -> {
                        try {
                            if (ad.isReady) {
                                // A splash handler is not shown directly.
                                // CrackleAdManager.showFullScreenAd receives the activity, the
                                // adapter name and this listener, which holds the handler, the
                                // impression callback, crackleAdListener and the reward listener.
                                val rewardedVideoListener = RewardedAppOpenShowListener(
                                    ad,
                                    impressionCallback,
                                    crackleAdListener,
                                    this,
                                    crackleUserRewardListener
                                )
                                CrackleAdManager.showFullScreenAd(
                                    activity,
                                    name,
                                    adShowCallback = rewardedVideoListener
                                )
                                return@runOnMainThread
                            } else {
                                // A splash handler that is not ready is destroyed, and the
                                // app-open slot is freed so that a new app-open load can reserve
                                // it.
                                isAppOpenAdCalled.set(false)
                                ad.onDestroy()
                                CrackleAdManager.logError(
                                    "AOAdNotReadyInRwd?${ad.isReady}&ad=$ad",
                                    "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                                )
                            }
                        } catch (t: Throwable) {
                            isAppOpenAdCalled.set(false)
                            CrackleAdManager.logError(
                                t.stackTraceToString(),
                                "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                            )
                        }
                    }

                    else -> {
                        CrackleAdManager.logError(
                            "UnsupportedShowInRwd?$ad",
                            "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                        )
                    }
                }
            } catch (t: Throwable) {
                CrackleAdManager.logError(
                    t.stackTraceToString(),
                    "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                )
            }
            crackleAdListener.onAdFailedToShow(internalErrorMsg)
        }
    }

    /**
     * Frees the slot that matches the handler type, then releases the handler. An ad of any other
     * type is ignored without logging. The rewarded-interstitial, app-open and interstitial
     * destroy methods below follow the same pattern.
     */
    override fun destroyRewardedAd(ad: Any) {
        try {
            when (ad) {
                is MBRewardVideoHandler -> {
                    isRewardedAdCalled.set(false)
                    ad.clearVideoCache()
                }

                is MBSplashHandler -> {
                    isAppOpenAdCalled.set(false)
                    ad.onDestroy()
                }
            }
        } catch (t: Throwable) {
            CrackleAdManager.logError(
                t.stackTraceToString(),
                "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
            )
        }
    }

    /**
     * Same flow as loadRewardedAd, and it reserves the same rewarded slot, so a rewarded load and
     * a rewarded-interstitial load cannot both hold a reward-video handler at once. It differs in
     * its listener classes, in using an EmptyUserRewardListener at load time, and in logging the
     * ad unit id and adData when the primary or AO branch cannot start.
     */
    override fun loadRewardedInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        price: Double,
        adData: Any,
        addOnAdUnit: Map<AdFormat, String>,
        timeoutMs: Long,
        bundle: Bundle,
        adExpiryTime: Int,
        crackleAdUnitId: String
    ) {
        if (isRewardedAdCalled.get() && addOnAdUnit.isEmpty() && isAppOpenAdCalled.get()) {
            crackleAdListener.onAdFailedToLoad(internalErrorMsg)
            return
        }
        val isAdLoaded = AtomicBoolean(false)
        val adFailCounter = AtomicInteger(addOnAdUnit.size + 1)
        SdkBridge.onStart(context)
        ZZS5.instance.updateUserInfo()
        TaskExecutor.runOnMainThread {
            val adLoadUnit = adUnitId.split("~")
            if (adLoadUnit.size == 2 && !isRewardedAdCalled.getAndSet(true)) {
                try {
                    val rewardHandler =
                        MBRewardVideoHandler(context, adLoadUnit[0], adLoadUnit[1])
                    val listenerBridge = RewardedInterstitialLoadListener(
                        rewardHandler,
                        adFailCounter,
                        isAdLoaded,
                        crackleAdListener,
                        price,
                        context,
                        this,
                        adExpiryTime,
                        crackleAdUnitId,
                        paidEventCallback
                    )
                    // No reward reaches the publisher during load; showRewardedInterstitialAd
                    // attaches RewardedInterstitialGrantListener around the publisher's reward
                    // listener.
                    val rewardGrantListener = EmptyUserRewardListener()
                    RewardListenerBridge.attachRewardListener(
                        rewardHandler,
                        listenerBridge,
                        rewardGrantListener,
                        rewardHandler
                    )
                    if (MintegralAdapterState.isMuted.get()) {
                        rewardHandler.playVideoMute(1)
                    }
                    rewardHandler.load()
                } catch (t: Throwable) {
                    isRewardedAdCalled.set(false)
                    if (adFailCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                        crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                    }
                    CrackleAdManager.logError(
                        t.stackTraceToString(),
                        "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                    )
                }
            } else {
                if (adFailCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                    crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                }
                // Logged both for a malformed id and for a held rewarded slot, because both cases
                // take this branch.
                CrackleAdManager.logError(
                    "adUnitIdRewarded=${adUnitId}&d=$adData",
                    "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                )
            }
            for (item in addOnAdUnit) {
                val addOnAdUnitSplit = item.value.split("~")
                when (item.key) {
                    is AdFormat.AO -> {
                        if (addOnAdUnitSplit.size == 2 && !isAppOpenAdCalled.getAndSet(true)) {
                            try {
                                val splashHandler =
                                    MBSplashHandler(addOnAdUnitSplit[0], addOnAdUnitSplit[1])
                                splashHandler.setSplashLoadListener(
                                    RewardedInterstitialAppOpenLoadListener(
                                        price,
                                        splashHandler,
                                        context,
                                        this,
                                        adExpiryTime,
                                        crackleAdUnitId,
                                        paidEventCallback,
                                        isAdLoaded,
                                        crackleAdListener,
                                        adFailCounter,
                                    )
                                )
                                splashHandler.preLoad()
                            } catch (t: Throwable) {
                                isAppOpenAdCalled.set(false)
                                if (adFailCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                                    crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                                }
                                CrackleAdManager.logError(
                                    t.stackTraceToString(),
                                    "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                                )
                            }
                        } else {
                            CrackleAdManager.logError(
                                "adUnitIdAppOpen=${adUnitId}&d=$adData",
                                "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                            )
                            if (adFailCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                                crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                            }
                        }
                    }

                    else -> {
                        if (adFailCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                            crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                        }
                        CrackleAdManager.logError(
                            "UnsupportedLoadInRwdInt?${item.key}&adUnitAddOn=$addOnAdUnitSplit",
                            "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                        )
                    }
                }
            }
            TaskExecutor.runBackgroundTaskWithDelay(
                { SdkBridge.onStop(context) },
                MintegralAdapterState.timeout
            )
        }
    }

    /**
     * Same dispatch and single failure tail as showRewardedAd, using the rewarded-interstitial
     * show and grant listener classes.
     */
    override fun showRewardedInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        adDurationInSec: Int
    ) {
        TaskExecutor.runOnMainThread {
            try {
                when (ad) {
                    is MBRewardVideoHandler -> {
                        try {
                            if (ad.isReady) {
                                val rewardListeners = RewardedInterstitialShowListener(
                                    crackleAdListener,
                                    ad,
                                    impressionCallback,
                                    this
                                )
                                val rewardGrantListener =
                                    RewardedInterstitialGrantListener(crackleUserRewardListener)
                                RewardListenerBridge.attachRewardListener(
                                    ad,
                                    rewardListeners,
                                    rewardGrantListener,
                                    ad
                                )
                                ad.show()
                                return@runOnMainThread
                            } else {
                                isRewardedAdCalled.set(false)
                                ad.clearVideoCache()
                                CrackleAdManager.logError(
                                    "RwdAdNotReadyInRwdInt?${ad.isReady}&ad=$ad",
                                    "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                                )
                            }
                        } catch (t: Throwable) {
                            isRewardedAdCalled.set(false)
                            CrackleAdManager.logError(
                                t.stackTraceToString(),
                                "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                            )
                        }
                    }

                    is MBSplashHandler -> {
                        try {
                            if (ad.isReady) {
                                val rewardedVideoListener =
                                    RewardedInterstitialAppOpenShowListener(
                                        ad,
                                        impressionCallback,
                                        crackleAdListener,
                                        this,
                                        crackleUserRewardListener
                                    )
                                CrackleAdManager.showFullScreenAd(
                                    activity,
                                    name,
                                    adShowCallback = rewardedVideoListener
                                )
                                return@runOnMainThread
                            } else {
                                isAppOpenAdCalled.set(false)
                                ad.onDestroy()
                                CrackleAdManager.logError(
                                    "AOAdNotReadyInRwdInt?${ad.isReady}&ad=$ad",
                                    "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                                )
                            }
                        } catch (t: Throwable) {
                            isAppOpenAdCalled.set(false)
                            CrackleAdManager.logError(
                                t.stackTraceToString(),
                                "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                            )
                        }
                    }

                    else -> {
                        CrackleAdManager.logError(
                            "UnsupportedShowInRwdInt?$ad",
                            "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                        )
                    }
                }
            } catch (t: Throwable) {
                CrackleAdManager.logError(
                    t.stackTraceToString(),
                    "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                )
            }
            crackleAdListener.onAdFailedToShow(internalErrorMsg)
        }
    }

    override fun destroyRewardedInterstitialAd(ad: Any) {
        try {
            when (ad) {
                is MBRewardVideoHandler -> {
                    isRewardedAdCalled.set(false)
                    ad.clearVideoCache()
                }

                is MBSplashHandler -> {
                    isAppOpenAdCalled.set(false)
                    ad.onDestroy()
                }
            }
        } catch (t: Throwable) {
            CrackleAdManager.logError(
                t.stackTraceToString(),
                "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
            )
        }
    }

    /**
     * Reserves the app-open slot on entry, before the main-thread task, so a second call while the
     * slot is held fails at once without calling onStart. There are no add-ons and no shared
     * counter: once preLoad starts, the load outcome goes to SplashLoadListener, which holds
     * crackleAdListener.
     */
    override fun loadAppOpenAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        price: Double,
        adData: Any,
        addOnAdUnit: Map<AdFormat, String>,
        timeoutMs: Long,
        bundle: Bundle,
        adExpiryTime: Int,
        crackleAdUnitId: String
    ) {
        if (isAppOpenAdCalled.getAndSet(true)) {
            crackleAdListener.onAdFailedToLoad(internalErrorMsg)
            return
        }
        SdkBridge.onStart(context)
        ZZS5.instance.updateUserInfo()
        TaskExecutor.runOnMainThread {
            try {
                val adLoadUnit = adUnitId.split("~")
                if (adLoadUnit.size == 2) {
                    val splashHandler = MBSplashHandler(adLoadUnit[0], adLoadUnit[1])
                    splashHandler.setSplashLoadListener(
                        SplashLoadListener(
                            price,
                            splashHandler,
                            context,
                            this,
                            adExpiryTime,
                            crackleAdUnitId,
                            paidEventCallback,
                            crackleAdListener
                        )
                    )
                    splashHandler.preLoad()
                    TaskExecutor.runBackgroundTaskWithDelay(
                        { SdkBridge.onStop(context) },
                        MintegralAdapterState.timeout
                    )
                    // Returning skips the failure tail, and the slot stays reserved for the loaded
                    // handler until a show failure or destroyAppOpenAd frees it.
                    return@runOnMainThread
                } else {
                    CrackleAdManager.logError(
                        "InvalidAdUnitIdAO=$adUnitId",
                        "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                    )
                }
            } catch (t: Throwable) {
                CrackleAdManager.logError(
                    t.stackTraceToString(),
                    "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                )
            }
            // Reached for a malformed id or a throw. The slot is freed and the failure reported,
            // and onStop is still scheduled to match the onStart above.
            isAppOpenAdCalled.set(false)
            crackleAdListener.onAdFailedToLoad(internalErrorMsg)
            TaskExecutor.runBackgroundTaskWithDelay(
                { SdkBridge.onStop(context) },
                MintegralAdapterState.timeout
            )
        }
    }

    /**
     * Unlike the rewarded and interstitial paths, an app-open ad is shown directly into a
     * container that this method adds to the activity. AppOpenShowListener receives that container
     * along with the handler and the callbacks.
     */
    override fun showAppOpenAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        adDurationInSec: Int
    ) {
        TaskExecutor.runOnMainThread {
            try {
                when (ad) {
                    is MBSplashHandler -> {
                        if (ad.isReady) {
                            // The container is built from the application context and appended
                            // last to android.R.id.content, so it is drawn over the activity's
                            // existing content.
                            val parentView = RelativeLayout(activity.applicationContext)
                            val decorView = activity.window
                                .decorView
                                .findViewById<ViewGroup>(android.R.id.content)
                            decorView.addView(parentView)
                            ad.setSplashShowListener(
                                AppOpenShowListener(
                                    impressionCallback,
                                    crackleAdListener,
                                    parentView,
                                    ad,
                                    this
                                )
                            )
                            ad.show(parentView)
                            return@runOnMainThread
                        } else {
                            CrackleAdManager.logError(
                                "AOAdNotReadyInAO?${ad.isReady}&ad=$ad",
                                "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                            )
                            // The slot is not freed here; the shared tail below frees it, and it
                            // does so for a wrong ad type and for a throw as well.
                            ad.onDestroy()
                        }
                    }

                    else -> {
                        CrackleAdManager.logError(
                            "ErrorShowInAO?$ad",
                            "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                        )
                    }
                }
            } catch (t: Throwable) {
                CrackleAdManager.logError(
                    t.stackTraceToString(),
                    "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                )
            }
            // Every path that does not return frees the app-open slot and reports exactly one show
            // failure.
            isAppOpenAdCalled.set(false)
            crackleAdListener.onAdFailedToShow(internalErrorMsg)
        }
    }

    override fun destroyAppOpenAd(ad: Any) {
        try {
            when (ad) {
                is MBSplashHandler -> {
                    isAppOpenAdCalled.set(false)
                    ad.onDestroy()
                }
            }
        } catch (t: Throwable) {
            CrackleAdManager.logError(
                t.stackTraceToString(),
                "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
            )
        }
    }

    /**
     * Same structure as loadRewardedAd, but it reserves the interstitial slot and uses an
     * interstitial handler, whose load listener is set through setInterstitialVideoListener. AO
     * add-ons still use the app-open slot, and the early check fails only when the interstitial
     * and app-open slots are both held and there are no add-ons.
     */
    override fun loadInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        price: Double,
        adData: Any,
        addOnAdUnit: Map<AdFormat, String>,
        timeoutMs: Long,
        bundle: Bundle,
        adExpiryTime: Int,
        crackleAdUnitId: String
    ) {
        if (isInterstitialAdCalled.get() && addOnAdUnit.isEmpty() && isAppOpenAdCalled.get()) {
            crackleAdListener.onAdFailedToLoad(internalErrorMsg)
            return
        }
        val isAdLoaded = AtomicBoolean(false)
        val adFailCounter = AtomicInteger(addOnAdUnit.size + 1)
        SdkBridge.onStart(context)
        ZZS5.instance.updateUserInfo()
        TaskExecutor.runOnMainThread {
            val adLoadUnit = adUnitId.split("~")
            if (adLoadUnit.size == 2 && !isInterstitialAdCalled.getAndSet(true)) {
                try {
                    val interstitialHandler =
                        MBNewInterstitialHandler(context, adLoadUnit[0], adLoadUnit[1])
                    val loadCallbackListener = InterstitialVideoListener(
                        price,
                        interstitialHandler,
                        context,
                        this,
                        adExpiryTime,
                        crackleAdUnitId,
                        paidEventCallback,
                        isAdLoaded,
                        crackleAdListener,
                        adFailCounter
                    )
                    interstitialHandler.setInterstitialVideoListener(loadCallbackListener)
                    // Mute is requested before load(), as in the rewarded path, and it follows the
                    // isMuted flag set by setAppVolume.
                    if (MintegralAdapterState.isMuted.get()) {
                        interstitialHandler.playVideoMute(1)
                    }
                    interstitialHandler.load()
                } catch (t: Throwable) {
                    isInterstitialAdCalled.set(false)
                    if (adFailCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                        crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                    }
                    CrackleAdManager.logError(
                        t.stackTraceToString(),
                        "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                    )
                }
            } else {
                if (adFailCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                    crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                }
            }
            for (item in addOnAdUnit) {
                val addOnAdUnitSplit = item.value.split("~")
                when (item.key) {
                    is AdFormat.AO -> {
                        if (addOnAdUnitSplit.size == 2 && !isAppOpenAdCalled.getAndSet(true)) {
                            try {
                                val splashHandler =
                                    MBSplashHandler(addOnAdUnitSplit[0], addOnAdUnitSplit[1])
                                splashHandler.setSplashLoadListener(
                                    InterstitialAppOpenLoadListener(
                                        price,
                                        splashHandler,
                                        context,
                                        this,
                                        adExpiryTime,
                                        crackleAdUnitId,
                                        paidEventCallback,
                                        isAdLoaded,
                                        crackleAdListener,
                                        adFailCounter,
                                    )
                                )
                                splashHandler.preLoad()
                            } catch (t: Throwable) {
                                isAppOpenAdCalled.set(false)
                                if (adFailCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                                    crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                                }
                                CrackleAdManager.logError(
                                    t.stackTraceToString(),
                                    "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                                )
                            }
                        } else {
                            if (adFailCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                                crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                            }
                        }
                    }

                    else -> {
                        if (adFailCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                            crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                        }
                        CrackleAdManager.logError(
                            "UnsupportedLoadInInt?${item.key}&adUnitAddOn=$addOnAdUnitSplit",
                            "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                        )
                    }
                }
            }
            TaskExecutor.runBackgroundTaskWithDelay(
                { SdkBridge.onStop(context) },
                MintegralAdapterState.timeout
            )
        }
    }

    /**
     * Same dispatch and single failure tail as the rewarded show methods. For an interstitial
     * handler, InterstitialShowListener replaces the load listener on the same handler before
     * show() is called.
     */
    override fun showInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        adDurationInSec: Int
    ) {
        TaskExecutor.runOnMainThread {
            try {
                when (ad) {
                    is MBNewInterstitialHandler -> {
                        try {
                            if (ad.isReady) {
                                ad.setInterstitialVideoListener(InterstitialShowListener(impressionCallback, crackleAdListener, ad, this))
                                ad.show()
                                return@runOnMainThread
                            } else {
                                isInterstitialAdCalled.set(false)
                                ad.clearVideoCache()
                                CrackleAdManager.logError(
                                    "IntAdNotReadyInInt?${ad.isReady}&ad=$ad",
                                    "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                                )
                            }
                        } catch (t: Throwable) {
                            isInterstitialAdCalled.set(false)
                            CrackleAdManager.logError(
                                t.stackTraceToString(),
                                "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                            )
                        }
                    }

                    is MBSplashHandler -> {
                        try {
                            if (ad.isReady) {
                                val interstitialShowListener =
                                    AppOpenInterstitialShowListener(
                                        ad,
                                        impressionCallback,
                                        crackleAdListener,
                                        this
                                    )
                                CrackleAdManager.showFullScreenAd(
                                    activity,
                                    name,
                                    adShowCallback = interstitialShowListener
                                )
                                return@runOnMainThread
                            } else {
                                isAppOpenAdCalled.set(false)
                                ad.onDestroy()
                                CrackleAdManager.logError(
                                    "AOAdNotReadyInInt?${ad.isReady}&ad=$ad",
                                    "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                                )
                            }
                        } catch (t: Throwable) {
                            isAppOpenAdCalled.set(false)
                            CrackleAdManager.logError(
                                t.stackTraceToString(),
                                "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                            )
                        }
                    }

                    else -> {
                        CrackleAdManager.logError(
                            "UnsupportedShowInInt?$ad",
                            "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                        )
                    }
                }
            } catch (t: Throwable) {
                CrackleAdManager.logError(
                    t.stackTraceToString(),
                    "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                )
            }
            crackleAdListener.onAdFailedToShow(internalErrorMsg)
        }
    }

    override fun destroyInterstitialAd(ad: Any) {
        try {
            when (ad) {
                is MBNewInterstitialHandler -> {
                    isInterstitialAdCalled.set(false)
                    ad.clearVideoCache()
                }

                is MBSplashHandler -> {
                    isAppOpenAdCalled.set(false)
                    ad.onDestroy()
                }
            }
        } catch (t: Throwable) {
            CrackleAdManager.logError(
                t.stackTraceToString(),
                "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
            )
        }
    }

    override fun setAppVolume(context: Context, volume: Double) {
        // The comparison is made after narrowing to Float, so a tiny nonzero volume such as 1e-50
        // rounds to 0.0f and also counts as muted. A nonzero volume clears the flag.
        if (volume.toFloat() == 0.0f) {
            try {
                MintegralAdapterState.isMuted.set(true)
            } catch (e: Throwable) {
            }
        } else {
            try {
                MintegralAdapterState.isMuted.set(false)
            } catch (e: Throwable) {
            }
        }
    }

    /**
     * Native-only entry point; the native load always runs with format N.
     */
    override fun loadNativeAd(
        context: Context,
        adUnitId: String,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        price: Double,
        adData: Any,
        timeoutMs: Long,
        bundle: Bundle,
        adExpiryTime: Int,
        crackleAdUnitId: String,
        adRequestId: String
    ) {
        loadNativeAd(
            context,
            adUnitId,
            AdFormat.N,
            crackleAdViewAdListener,
            impressionCallback,
            paidEventCallback,
            price,
            adExpiryTime,
            crackleAdUnitId,
            adRequestId
        )
    }

    /**
     * Shared by loadNativeAd and the native branch of loadUnifiedAd. Native loads reserve no slot,
     * so they can overlap. With no add-ons there is no counter, so NativeBidAdListener receives
     * the publisher listener directly. The tail of this method reports failure only for a
     * malformed id or a throw.
     */
    private fun loadNativeAd(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        price: Double,
        adExpiryTime: Int,
        crackleAdUnitId: String,
        adRequestId: String
    ) {
        SdkBridge.onStart(context)
        ZZS5.instance.updateUserInfo()
        TaskExecutor.runOnMainThread {
            try {
                // Shared with the load listener, which may replace the value.
                val adTagRef = Ref.ObjectRef<String>()
                adTagRef.element = adRequestId
                val adLoadUnit = adUnitId.split("~")
                if (adLoadUnit.size == 2) {
                    // The native properties are built from the two split parts, in order, before
                    // the handler is constructed.
                    val nativeHandler = MBNativeHandler(
                        MBNativeHandler.getNativeProperties(
                            adLoadUnit[0],
                            adLoadUnit[1]
                        ), context
                    )
                    nativeHandler.setAdListener(
                        NativeBidAdListener(
                            crackleAdViewAdListener,
                            nativeHandler,
                            adTagRef,
                            price,
                            context,
                            this,
                            adFormat,
                            adExpiryTime,
                            crackleAdUnitId,
                            paidEventCallback,
                            impressionCallback,
                        )
                    )
                    nativeHandler.load()
                    // onStop is scheduled on both the success path and the failure tail, so each
                    // call matches the onStart above.
                    TaskExecutor.runBackgroundTaskWithDelay(
                        { SdkBridge.onStop(context) },
                        MintegralAdapterState.timeout
                    )
                    return@runOnMainThread
                } else {
                    CrackleAdManager.logError(
                        "adUnitIdNative=$adUnitId&c=$price",
                        "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                    )
                }
            } catch (t: Throwable) {
                CrackleAdManager.logError(
                    t.stackTraceToString(),
                    "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                )
            }
            crackleAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
            TaskExecutor.runBackgroundTaskWithDelay(
                { SdkBridge.onStop(context) },
                MintegralAdapterState.timeout
            )
        }
    }

    /**
     * With isNormalBanner set, format B is used, which getMintegralBannerSize maps to
     * BannerSize(4, 320, 50).
     */
    override fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        price: Double,
        adData: Any,
        addOnAdUnit: Map<AdFormat, String>,
        timeoutMs: Long,
        bundle: Bundle,
        adExpiryTime: Int,
        isNormalBanner: Boolean,
        crackleAdUnitId: String,
        adRequestId: String
    ) {
        // When isNormalBanner is false, the first format in the list is used, so the list must not be
        // empty.
        loadBannerAd(
            context,
            adUnitId,
            if (isNormalBanner) AdFormat.B() else adFormat[0],
            crackleAdViewAdListener,
            impressionCallback,
            paidEventCallback,
            price,
            addOnAdUnit,
            adExpiryTime,
            crackleAdUnitId,
            adRequestId
        )
    }

    /**
     * Loads a banner for the primary unit and, alongside it, each N add-on as a native ad that
     * reports to the same publisher listener. The shared counter and isAdLoaded flag decide the
     * single failure report. Banners reserve no slot, so overlapping banner loads are allowed.
     */
    private fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        price: Double,
        addOnAdUnit: Map<AdFormat, String>,
        adExpiryTime: Int,
        crackleAdUnitId: String,
        adRequestId: String
    ) {
        val isAdLoaded = AtomicBoolean(false)
        val adFailCounter = AtomicInteger(addOnAdUnit.size + 1)
        SdkBridge.onStart(context)
        ZZS5.instance.updateUserInfo()
        TaskExecutor.runOnMainThread {
            // Shared with the load listeners, which may replace the value.
            val adTagRef = Ref.ObjectRef<String>()
            adTagRef.element = adRequestId
            val adLoadUnit = adUnitId.split("~")
            if (adLoadUnit.size == 2) {
                try {
                    val bannerHandler = MBBannerView(context)
                    val size = getMintegralBannerSize(adFormat)
                    // The refresh time is set to 0 before init. The same size object goes to init
                    // and to the listener.
                    bannerHandler.setRefreshTime(0)
                    bannerHandler.init(
                        size,
                        adLoadUnit[0],
                        adLoadUnit[1]
                    )
                    // The banner listener and any native add-on listeners share adTagRef, the
                    // counter and the flag, so whichever attempt loads first can settle the
                    // request.
                    val loadCallbackListener = BannerLoadListener(
                        bannerHandler,
                        adFailCounter,
                        isAdLoaded,
                        crackleAdViewAdListener,
                        adTagRef,
                        context,
                        price,
                        size,
                        this,
                        adFormat,
                        adExpiryTime,
                        crackleAdUnitId,
                        paidEventCallback,
                        impressionCallback
                    )
                    bannerHandler.setBannerAdListener(loadCallbackListener)
                    bannerHandler.load()
                } catch (t: Throwable) {
                    if (adFailCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                        crackleAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
                    }
                    CrackleAdManager.logError(
                        t.stackTraceToString(),
                        "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                    )
                }
            } else {
                if (adFailCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                    crackleAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
                }
                CrackleAdManager.logError(
                    "adUnitIdBanner=${adUnitId}&c=$price",
                    "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                )
            }
            if (addOnAdUnit.isNotEmpty()) {
                for (item in addOnAdUnit) {
                    val addOnAdUnitSplit = item.value.split("~")
                    when (item.key) {
                        is AdFormat.N -> {
                            if (addOnAdUnitSplit.size == 2) {
                                try {
                                    val nativeHandler = MBNativeHandler(
                                        MBNativeHandler.getNativeProperties(
                                            addOnAdUnitSplit[0],
                                            addOnAdUnitSplit[1]
                                        ), context
                                    )
                                    nativeHandler.setAdListener(
                                        NativeAdLoadListener(
                                            crackleAdViewAdListener,
                                            nativeHandler,
                                            adFailCounter,
                                            isAdLoaded,
                                            adTagRef,
                                            context,
                                            price,
                                            adFormat,
                                            this,
                                            adExpiryTime,
                                            crackleAdUnitId,
                                            paidEventCallback,
                                            impressionCallback,
                                        )
                                    )
                                    nativeHandler.load()
                                } catch (t: Throwable) {
                                    // Unlike the full-screen branches, this branch logs the error
                                    // before it decrements; the single-report rule is the same.
                                    CrackleAdManager.logError(
                                        t.stackTraceToString(),
                                        "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                                    )
                                    if (adFailCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                                        crackleAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
                                    }
                                }
                            } else {
                                CrackleAdManager.logError(
                                    "adUnitIdBannerNative=${item.value}&c=$price",
                                    "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                                )
                                if (adFailCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                                    crackleAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
                                }
                            }
                        }

                        else -> {
                            // Any add-on format other than N is logged with its key and price and
                            // counted as a failure.
                            CrackleAdManager.logError(
                                "UnknownAdFormatToShowInBanner=${item.key}&c=$price",
                                "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                            )
                            if (adFailCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
                                crackleAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
                            }
                        }
                    }
                }
            }
        }
        // Scheduled on the calling thread right after the main-thread task is posted, so, unlike
        // in the full-screen loads, the delay starts before the banner load is issued.
        TaskExecutor.runBackgroundTaskWithDelay(
            { SdkBridge.onStop(context) },
            MintegralAdapterState.timeout
        )
    }

    @SuppressLint("UseKtx")
    internal fun convertToCrackleNativeAd(
        campaign: Campaign,
        mbNativeHandler: MBNativeHandler,
        context: Context
    ): CrackleNativeAd {
        val adImageView: View? = if (campaign.videoLength != 0) {
            MBMediaView(context).also {
                it.setNativeAd(campaign)
            }
        } else if (campaign.imageUrl.isNotEmpty()) {
            ImageView(context).also {
                getImageBitmap(it, campaign.imageUrl)
            }
        } else if (campaign.bigDrawable != null) {
            ImageView(context).also {
                it.setImageDrawable(campaign.bigDrawable)
            }
        } else {
            null
        }
        // The campaign becomes the payload and the native handler the handler; showNativeAd,
        // showMaxNativeAd and destroyNativeAd read them back as ad.ad and ad.handler. The last
        // argument records whether the campaign has video.
        return CrackleNativeAd(
            campaign,
            name,
            mbNativeHandler,
            campaign.appName,
            campaign.appDesc,
            campaign.adCall,
            campaign.rating,
            null,
            null,
            Uri.parse(campaign.iconUrl),
            campaign.iconDrawable,
            Uri.parse(campaign.imageUrl),
            campaign.bigDrawable,
            adImageView,
            campaign.videoLength != 0
        )
    }

    override fun loadUnifiedAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        price: Double,
        adData: Any,
        addOnAdUnit: Map<AdFormat, String>,
        timeoutMs: Long,
        bundle: Bundle,
        adExpiryTime: Int,
        isNormalBanner: Boolean,
        crackleAdUnitId: String,
        unifiedNativeAdUnit: String,
        adRequestId: String
    ) {
        // A non-empty native unit takes the native path and ignores adUnitId and the add-ons. Both
        // paths read adFormat[0] unless isNormalBanner is set on the banner path, so the list must not be
        // empty then.
        if (unifiedNativeAdUnit.isNotEmpty()) {
            loadNativeAd(
                context,
                unifiedNativeAdUnit,
                adFormat[0],
                crackleAdViewAdListener,
                impressionCallback,
                paidEventCallback,
                price,
                adExpiryTime,
                crackleAdUnitId,
                adRequestId
            )
        } else {
            // A normal banner on the unified path is requested as format U, which gets the same
            // size as B.
            loadBannerAd(
                context,
                adUnitId,
                if (isNormalBanner) AdFormat.U() else adFormat[0],
                crackleAdViewAdListener,
                impressionCallback,
                paidEventCallback,
                price,
                addOnAdUnit,
                adExpiryTime,
                crackleAdUnitId,
                adRequestId
            )
        }
    }

    /**
     * Rounds half up by adding 0.5 before truncating. Example: 50 dp at density 2.75 gives 137.5 +
     * 0.5 = 138.0, so 138; 10 dp at density 1.5 gives 15.5, which truncates to 15. This works for
     * non-negative values only, since toInt truncates toward zero.
     */
    internal fun dpToPx(context: Context, dp: Float): Int {
        val density = context.resources.displayMetrics.density
        return (dp * density + 0.5f).toInt()
    }

    /**
     * A new AdsError with code -1 is built on each access. Every synchronous load or show failure
     * in this class reports this value.
     */
    internal val internalErrorMsg: AdsError
        get() = AdsError(-1, "Internal Error")

    /**
     * Each standard format and its unified variant share a size: B, U, AB and AU; LB and LU; RB
     * and RU; LeB and LeU. CB and CU take their own w and h; for example, CB with w 300 and h 100
     * gives BannerSize(5, 300, 100). Any other format falls back to the same size as B. RB, RU,
     * LeB and LeU are matched by equality rather than by an is check.
     */
    private fun getMintegralBannerSize(adFormat: AdFormat): BannerSize {
        return when (adFormat) {
            is AdFormat.B, is AdFormat.U, is AdFormat.AB, is AdFormat.AU -> BannerSize(4, 320, 50)
            is AdFormat.LB, is AdFormat.LU -> BannerSize(1, 320, 90)
            AdFormat.RB, AdFormat.RU -> BannerSize(2, 300, 250)
            AdFormat.LeB, AdFormat.LeU -> BannerSize(3, 728, 90)
            is AdFormat.CB -> BannerSize(5, adFormat.w, adFormat.h)
            is AdFormat.CU -> BannerSize(5, adFormat.w, adFormat.h)
            else -> BannerSize(4, 320, 50)
        }
    }

    /**
     * The image is fetched and decoded on a background thread, and only setImageBitmap is posted
     * back to the main thread. A failed download is logged and leaves the view empty. If
     * BitmapFactory cannot decode the stream it returns null, and null is what gets set.
     */
    private fun getImageBitmap(imgView: ImageView, imageUrl: String) {
        TaskExecutor.runBackgroundTask {
            try {
                val url1 = URL(imageUrl)
                // use closes the stream after decoding, even if decoding throws.
                val bmp =
                    FirebasePerfUrlConnection.openStream(url1).use { BitmapFactory.decodeStream(it) }
                TaskExecutor.runOnMainThread {
                    try {
                        imgView.setImageBitmap(bmp)
                    } catch (t: Throwable) {
                        CrackleAdManager.logError(
                            t.stackTraceToString(),
                            "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                        )
                    }
                }
            } catch (t: Throwable) {
                CrackleAdManager.logError(
                    t.stackTraceToString(),
                    "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                )
            }
        }
    }

    /**
     * Builds the returned view synchronously: a FrameLayout wrapper holds the publisher's inflated
     * layout plus an ad-choice view pinned to the top end. A binder id of -1 skips that element.
     * Each element has its own try, so a missing or mistyped view only drops that element and the
     * rest are still bound. Filled views are registered with the native handler for the campaign.
     */
    override fun showNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        crackleNativeAdViewBinder: CrackleNativeAdViewBinder
    ): ViewGroup {
        try {
            val crackleAdPayload = ad.ad
            // A handler of any other type throws ClassCastException here; the outer catch logs it
            // and an empty FrameLayout is returned.
            val crackleAdNetworkNativeAdObj = ad.handler as MBNativeHandler
            when (crackleAdPayload) {
                is Campaign -> {
                    val dummyLayout = FrameLayout(context)
                    dummyLayout.layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                    // Inflated with a null parent, so the layout_ attributes on the layout's root
                    // are dropped, and the wrapper's default params apply when the layout is added
                    // below.
                    val view = LayoutInflater.from(context)
                        .inflate(crackleNativeAdViewBinder.layoutResourceId, null)
                    val creativeView = MBAdChoice(context)
                    creativeView.setCampaign(crackleAdPayload)
                    val params =
                        FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                        )
                    params.gravity = Gravity.TOP or Gravity.END
                    creativeView.layoutParams = params

                    if (crackleNativeAdViewBinder.mediaContentViewGroupId != -1) {
                        try {
                            val mediaContentViewGroup = view.findViewById<FrameLayout>(
                                crackleNativeAdViewBinder.mediaContentViewGroupId
                            )

                            // Uses the same media priority as convertToCrackleNativeAd: video,
                            // then image URL, then big drawable. The container's existing children
                            // are removed before the new view is added.
                            if (crackleAdPayload.videoLength != 0) {
                                MBMediaView(context).also {
                                    it.setNativeAd(crackleAdPayload)
                                    mediaContentViewGroup?.removeAllViews()
                                    mediaContentViewGroup?.addView(it)
                                }
                            } else if (crackleAdPayload.imageUrl.isNotEmpty()) {
                                ImageView(context).also {
                                    getImageBitmap(
                                        it,
                                        crackleAdPayload.imageUrl.toString()
                                    )
                                    mediaContentViewGroup.removeAllViews()
                                    mediaContentViewGroup.addView(it)
                                }
                            } else if (crackleAdPayload.bigDrawable != null) {
                                ImageView(context).also {
                                    it.setImageDrawable(crackleAdPayload.bigDrawable)
                                    mediaContentViewGroup.removeAllViews()
                                    mediaContentViewGroup.addView(it)
                                }
                            }
                            // The media container is registered even when none of the three cases
                            // added a view to it.
                            crackleAdNetworkNativeAdObj.registerView(
                                mediaContentViewGroup,
                                crackleAdPayload
                            )
                        } catch (t: Throwable) {
                            CrackleAdManager.logError(
                                t.stackTraceToString(),
                                "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                            )
                        }
                    }

                    try {
                        if (crackleNativeAdViewBinder.iconImageViewId != -1) {
                            val imageViews = view
                                .findViewById<ImageView>(
                                    crackleNativeAdViewBinder.iconImageViewId
                                )
                            if (crackleAdPayload.iconUrl.isNotEmpty()) {
                                getImageBitmap(
                                    imageViews,
                                    crackleAdPayload.iconUrl.toString()
                                )
                                // For the icon it is the wrapper, dummyLayout, that gets
                                // registered, not the icon view itself. The icon is hidden with
                                // GONE, giving up its space, only when the campaign has neither a
                                // URL nor a drawable.
                                crackleAdNetworkNativeAdObj.registerView(
                                    dummyLayout,
                                    crackleAdPayload
                                )
                            } else if (crackleAdPayload.iconDrawable != null) {
                                imageViews.setImageDrawable(crackleAdPayload.iconDrawable)
                                crackleAdNetworkNativeAdObj.registerView(
                                    dummyLayout,
                                    crackleAdPayload
                                )
                            } else {
                                imageViews.visibility = View.GONE
                            }
                        }
                    } catch (t: Throwable) {
                        CrackleAdManager.logError(
                            t.stackTraceToString(),
                            "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                        )
                    }

                    try {
                        if (crackleNativeAdViewBinder.starRatingContentViewGroupId != -1) {
                            val mbStarRating = view.findViewById<ViewGroup>(
                                crackleNativeAdViewBinder.starRatingContentViewGroupId
                            )
                            // The rating bar is shown only for ratings from 3 to 5 inclusive.
                            // Example: 4.5 gives five small stars with 4.5 filled and a registered
                            // container; 2.9 or 0 leaves the container INVISIBLE, so it still
                            // keeps its space.
                            if (crackleAdPayload.rating.toFloat() in 3.0f..5.0f) {
                                val mbRatingBar = RatingBar(
                                    context, null, android.R.attr.ratingBarStyleSmall
                                )
                                mbRatingBar.numStars = 5
                                mbRatingBar.rating = crackleAdPayload.rating.toFloat()
                                mbStarRating.removeAllViews()
                                mbStarRating.addView(mbRatingBar)
                                crackleAdNetworkNativeAdObj.registerView(
                                    mbStarRating,
                                    crackleAdPayload
                                )
                            } else {
                                mbStarRating.visibility = View.INVISIBLE
                            }
                        }
                    } catch (t: Throwable) {
                        CrackleAdManager.logError(
                            t.stackTraceToString(),
                            "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                        )
                    }

                    try {
                        if (crackleNativeAdViewBinder.headlineTextViewId != -1) {
                            val appName = view.findViewById<TextView>(
                                crackleNativeAdViewBinder.headlineTextViewId
                            )
                            // An empty name hides the headline with INVISIBLE and leaves it
                            // unregistered; the body text below follows the same rule for appDesc.
                            if (crackleAdPayload.appName.isEmpty()) {
                                appName.visibility = View.INVISIBLE
                            } else {
                                appName.text = crackleAdPayload.appName
                                crackleAdNetworkNativeAdObj.registerView(
                                    appName,
                                    crackleAdPayload
                                )
                            }
                        }
                    } catch (t: Throwable) {
                        CrackleAdManager.logError(
                            t.stackTraceToString(),
                            "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                        )
                    }

                    try {
                        if (crackleNativeAdViewBinder.bodyTextViewId != -1) {
                            val appDesc = view.findViewById<TextView>(
                                crackleNativeAdViewBinder.bodyTextViewId
                            )
                            if (crackleAdPayload.appDesc.isEmpty()) {
                                appDesc.visibility = View.INVISIBLE
                            } else {
                                appDesc.text = crackleAdPayload.appDesc
                                crackleAdNetworkNativeAdObj.registerView(
                                    appDesc,
                                    crackleAdPayload
                                )
                            }
                        }
                    } catch (t: Throwable) {
                        CrackleAdManager.logError(
                            t.stackTraceToString(),
                            "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                        )
                    }

                    try {
                        if (crackleNativeAdViewBinder.callToActionButtonId != -1) {
                            val callAction =
                                view.findViewById<View>(
                                    crackleNativeAdViewBinder.callToActionButtonId
                                )
                            // There are four cases. A TextView with call text gets the text and is
                            // registered. A TextView with null or empty text is hidden. A view of
                            // another type with no call text is hidden. A view of another type
                            // with call text is registered without its content being changed.
                            if (callAction is TextView || crackleAdPayload.adCall.isNullOrEmpty()) {
                                if (callAction is TextView && !crackleAdPayload.adCall.isNullOrEmpty()) {
                                    callAction.text = crackleAdPayload.adCall
                                    crackleAdNetworkNativeAdObj.registerView(
                                        callAction,
                                        crackleAdPayload
                                    )
                                } else {
                                    callAction.visibility = View.INVISIBLE
                                }
                            } else {
                                crackleAdNetworkNativeAdObj.registerView(
                                    callAction,
                                    crackleAdPayload
                                )
                            }
                        }
                    } catch (t: Throwable) {
                        CrackleAdManager.logError(
                            t.stackTraceToString(),
                            "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                        )
                    }

                    try {
                        if (crackleNativeAdViewBinder.advertiserTextViewId != -1) {
                            val advertiserView = view.findViewById<TextView>(
                                crackleNativeAdViewBinder.advertiserTextViewId
                            )
                            // The campaign fields used here include no advertiser, so the bound
                            // advertiser view is hidden.
                            advertiserView.visibility = View.INVISIBLE
                        }
                    } catch (t: Throwable) {
                        CrackleAdManager.logError(
                            t.stackTraceToString(),
                            "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                        )
                    }
                    // The layout is added first and the ad-choice view second; bringToFront then
                    // keeps the ad-choice view drawn above the layout.
                    dummyLayout.removeAllViews()
                    dummyLayout.addView(view)
                    dummyLayout.addView(creativeView)
                    creativeView.bringToFront()
                    return dummyLayout
                }
            }
        } catch (t: Throwable) {
            CrackleAdManager.logError(
                t.stackTraceToString(),
                "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
            )
        }
        // An empty FrameLayout is returned for a payload that is not a Campaign and for any throw
        // outside the per-element tries.
        return FrameLayout(context)
    }

    /**
     * Releases the native handler stored in the CrackleNativeAd. A handler of any other type is
     * only logged.
     */
    override fun destroyNativeAd(ad: CrackleNativeAd) {
        try {
            val adLoader = ad.handler
            when (adLoader) {
                is MBNativeHandler -> {
                    adLoader.release()
                }

                else -> {
                    CrackleAdManager.logError(
                        "adDestroyNative=$ad",
                        "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                    )
                }
            }
        } catch (t: Throwable) {
            CrackleAdManager.logError(
                t.stackTraceToString(),
                "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
            )
        }
    }

    /**
     * Runs on the main thread. A ViewGroup has its first child released if that child is a banner
     * view, and is released itself if it is a banner view. A bare native handler, from a native
     * add-on in a banner request, is released directly.
     */
    override fun destroyBannerAd(ad: Any) {
        TaskExecutor.runOnMainThread {
            try {
                when (ad) {
                    is ViewGroup -> {
                        if (ad.getChildAt(0) is MBBannerView) {
                            (ad.getChildAt(0) as MBBannerView).release()
                        }
                        if (ad is MBBannerView) {
                            ad.release()
                        }
                    }

                    is MBNativeHandler -> {
                        ad.release()
                    }

                    else -> {
                        CrackleAdManager.logError(
                            "anyDestroyBanner=$ad",
                            "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                        )
                    }
                }
            } catch (t: Throwable) {
                CrackleAdManager.logError(
                    t.stackTraceToString(),
                    "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                )
            }
        }
    }

    /**
     * Registration of container and clickableViews is posted to the main thread, and the method
     * returns a new empty FrameLayout at once rather than container, so the caller keeps showing
     * its own container.
     */
    override fun showMaxNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        mainView: View?, /*Arg not used in mintegral*/
        container: ViewGroup,
        mediaView: View?, /*Arg not used in mintegral*/
        clickableViews: List<View>
    ): ViewGroup {
        TaskExecutor.runOnMainThread {
            try {
                val nativeAd = ad.ad
                val bridgeObj = ad.handler
                // Registration needs both a Campaign payload and a native handler; any other pair
                // is logged and nothing is registered.
                if (nativeAd is Campaign && bridgeObj is MBNativeHandler) {
                    bridgeObj.registerView(container, clickableViews, nativeAd)
                } else {
                    CrackleAdManager.logError(
                        "adMaxNative=$ad",
                        "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                    )
                }
            } catch (t: Throwable) {
                CrackleAdManager.logError(
                    t.stackTraceToString(),
                    "ssp=s$name&core=1.2.4&sv=$sdkVersion&av=1.2.4.0"
                )
            }
        }
        return FrameLayout(context)
    }

    /**
     * The slot flags live in the companion, so instance and any other object of this class share
     * them, and each full-screen kind can have at most one reserved handler at a time.
     */
    companion object {
        @get:Keep
        val instance: ZZS12 = ZZS12()

        internal val isInterstitialAdCalled = AtomicBoolean(false)
        internal val isRewardedAdCalled = AtomicBoolean(false)
        internal val isAppOpenAdCalled = AtomicBoolean(false)
    }

}
