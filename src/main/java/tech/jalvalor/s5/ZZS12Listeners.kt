package tech.jalvalor.s5

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import android.widget.RelativeLayout
import app.functions.ImpressionCallback
import app.functions.PaidEventCallback
import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBSplashShowListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.mintegral.InterstitialFailedCallback
import tech.jalvalor.mintegral.InterstitialLoadFallback
import tech.jalvalor.mintegral.InterstitialLoadedCallback
import tech.jalvalor.mintegral.InterstitialReadyCheck

/*
 * The listeners that ZZS12's full-screen loads and shows give the Mintegral handlers. A load's units
 * (the primary one and its add-ons) share a fail counter, one slot a unit, and a loaded flag: the
 * first unit that loads reports onAdLoaded, and onAdFailedToLoad comes once, when the last unit gives
 * up with nothing loaded. Every loaded unit is queued and its price reported.
 */

/** Gives up one unit's slot; the last one, with nothing loaded, reports [error]. */
private fun giveUpSlot(failCounter: AtomicInteger, isAdLoaded: AtomicBoolean, listener: CrackleAdListener, error: AdsError) {
    if (failCounter.decrementAndGet() == 0 && !isAdLoaded.get()) {
        listener.onAdFailedToLoad(error)
    }
}

/**
 * A unit has loaded: with the A/B test on and the ad not ready yet, it is queued ([queue] with the
 * wait's priority) once ready, else at once for [adExpiryTime] minutes (55 when not above 0).
 */
private fun queueWhenReady(
    adapter: ZZS12, adExpiryTime: Int, isReady: () -> Boolean, queue: (Int) -> Unit,
    failed: () -> Unit, loaded: () -> Unit, release: () -> Unit,
) {
    val expiry = if (adExpiryTime > 0) adExpiryTime else 55
    if (CrackleAdManager.isAbTestEnabled() && !isReady()) {
        CrackleAdManager.waitUntilAdReady(
            "ssp=s${adapter.name}&core=1.2.4&sv=${adapter.sdkVersion}&av=1.2.4.0",
            expiry, isReady, queue, failed, loaded, release
        )
    } else {
        queue(expiry)
        loaded()
    }
}

/** Queues [ad] under [format] after reporting its price; the first load is told. */
private fun queueAd(
    adapter: ZZS12, context: Context, format: AdFormat, ad: Any, price: Double, crackleAdUnitId: String,
    paidEventCallback: PaidEventCallback, isAdLoaded: AtomicBoolean, listener: CrackleAdListener,
    failCounter: AtomicInteger, adExpiryTime: Int, isReady: () -> Boolean, release: () -> Unit,
) = queueWhenReady(adapter, adExpiryTime, isReady,
    { expiry ->
        paidEventCallback(price / 1000.0)
        CrackleAdManager.addAdToQueue(context.applicationContext, adapter.name, format, ad, expiry, crackleAdUnitId, CrackleAd(price, 0, 0), "")
    },
    { giveUpSlot(failCounter, isAdLoaded, listener, adapter.internalErrorMsg) },
    { if (isAdLoaded.compareAndSet(false, true)) listener.onAdLoaded(price) },
    release
)

/** Load side of a rewarded video, told by RewardListenerBridge; queued as rewarded. */
internal open class RewardedLoadListener(
    private val handler: MBRewardVideoHandler,
    private val failCounter: AtomicInteger,
    private val isAdLoaded: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val price: Double,
    private val context: Context,
    private val adapter: ZZS12,
    private val adExpiryTime: Int,
    private val crackleAdUnitId: String,
    private val paidEventCallback: PaidEventCallback,
    private val format: AdFormat = AdFormat.R,
) : CrackleAdListener {
    override fun onAdLoaded(eCPM: Double) = queueAd(adapter, context, format, handler, price, crackleAdUnitId,
        paidEventCallback, isAdLoaded, listener, failCounter, adExpiryTime, { handler.isReady }, ::release)

    /** The slot is freed and the video dropped before the failure counts. */
    override fun onAdFailedToLoad(adsError: AdsError) {
        release()
        giveUpSlot(failCounter, isAdLoaded, listener, adsError)
    }

    private fun release() {
        ZZS12.isRewardedAdCalled.set(false)
        handler.clearVideoCache()
    }

    override fun onAdDisplayed() {}
    override fun onAdClicked() {}
    override fun onAdDismissed() {}
    override fun onAdFailedToShow(adsError: AdsError) {}
}

/** The same for a rewarded interstitial, queued as one. */
internal class RewardedInterstitialLoadListener(
    handler: MBRewardVideoHandler, failCounter: AtomicInteger, isAdLoaded: AtomicBoolean, listener: CrackleAdListener,
    price: Double, context: Context, adapter: ZZS12, adExpiryTime: Int, crackleAdUnitId: String, paidEventCallback: PaidEventCallback,
) : RewardedLoadListener(handler, failCounter, isAdLoaded, listener, price, context, adapter, adExpiryTime, crackleAdUnitId,
    paidEventCallback, AdFormat.RI)

/** Show side of a rewarded video: its slot is freed when it closes or fails to show. */
internal class RewardedShowListener(
    private val listener: CrackleAdListener,
    private val ad: MBRewardVideoHandler,
    private val impressionCallback: ImpressionCallback,
    private val adapter: ZZS12,
) : CrackleAdListener {
    override fun onAdDisplayed() {
        impressionCallback()
        listener.onAdDisplayed()
    }

    override fun onAdClicked() = listener.onAdClicked()

    override fun onAdDismissed() {
        ZZS12.isRewardedAdCalled.set(false)
        listener.onAdDismissed()
    }

    override fun onAdFailedToShow(adsError: AdsError) {
        ZZS12.isRewardedAdCalled.set(false)
        ad.clearVideoCache()
        CrackleAdManager.logError(adsError.description, "ssp=s${adapter.name}&core=1.2.4&sv=${adapter.sdkVersion}&av=1.2.4.0")
        listener.onAdFailedToShow(adsError)
    }

    override fun onAdLoaded(eCPM: Double) {}
    override fun onAdFailedToLoad(adsError: AdsError) {}
}

internal typealias RewardedInterstitialShowListener = RewardedShowListener

/** Hands the user's reward listener on unchanged. */
internal class RewardedGrantListener(listener: CrackleUserRewardListener) : CrackleUserRewardListener by listener

internal typealias RewardedInterstitialGrantListener = RewardedGrantListener

/** Load side of an interstitial video; the waiting path runs through the mintegral callbacks. */
internal class InterstitialVideoListener(
    private val price: Double,
    private val handler: MBNewInterstitialHandler,
    private val context: Context,
    private val adapter: ZZS12,
    private val adExpiryTime: Int,
    private val crackleAdUnitId: String,
    private val paidEventCallback: PaidEventCallback,
    private val isAdLoaded: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val failCounter: AtomicInteger,
) : NewInterstitialListener {
    override fun onResourceLoadSuccess(ids: MBridgeIds?) = queueWhenReady(adapter, adExpiryTime,
        InterstitialReadyCheck(handler),
        InterstitialLoadFallback(paidEventCallback, price, context, adapter, handler, crackleAdUnitId, CrackleAd(price, 0, 0)),
        InterstitialFailedCallback(failCounter, isAdLoaded, listener, adapter),
        InterstitialLoadedCallback(isAdLoaded, listener, price),
        ::release)

    override fun onResourceLoadFail(ids: MBridgeIds?, message: String?) {
        release()
        giveUpSlot(failCounter, isAdLoaded, listener, AdsError(0, message.orEmpty()))
    }

    private fun release() {
        ZZS12.isInterstitialAdCalled.set(false)
        handler.clearVideoCache()
    }

    /** Reported as loaded only once its resources are in. */
    override fun onLoadCampaignSuccess(ids: MBridgeIds?) {}
    override fun onAdShow(ids: MBridgeIds?) {}
    override fun onAdClose(ids: MBridgeIds?, rewardInfo: RewardInfo?) {}
    override fun onShowFail(ids: MBridgeIds?, message: String?) {}
    override fun onAdClicked(ids: MBridgeIds?) {}
    override fun onVideoComplete(ids: MBridgeIds?) {}
    override fun onAdCloseWithNIReward(ids: MBridgeIds?, rewardInfo: RewardInfo?) {}
    override fun onEndcardShow(ids: MBridgeIds?) {}
}

/** Show side of an interstitial video: its slot is freed when it closes or fails to show. */
internal class InterstitialShowListener(
    private val impressionCallback: ImpressionCallback,
    private val listener: CrackleAdListener,
    private val ad: MBNewInterstitialHandler,
    private val adapter: ZZS12,
) : NewInterstitialListener {
    override fun onAdShow(ids: MBridgeIds?) {
        impressionCallback()
        listener.onAdDisplayed()
    }

    override fun onAdClicked(ids: MBridgeIds?) = listener.onAdClicked()

    override fun onAdClose(ids: MBridgeIds?, rewardInfo: RewardInfo?) {
        ZZS12.isInterstitialAdCalled.set(false)
        listener.onAdDismissed()
    }

    override fun onShowFail(ids: MBridgeIds?, message: String?) {
        ZZS12.isInterstitialAdCalled.set(false)
        ad.clearVideoCache()
        CrackleAdManager.logError("onShowFail=$message", "ssp=s${adapter.name}&core=1.2.4&sv=${adapter.sdkVersion}&av=1.2.4.0")
        listener.onAdFailedToShow(AdsError(0, message.orEmpty()))
    }

    override fun onLoadCampaignSuccess(ids: MBridgeIds?) {}
    override fun onResourceLoadSuccess(ids: MBridgeIds?) {}
    override fun onResourceLoadFail(ids: MBridgeIds?, message: String?) {}
    override fun onVideoComplete(ids: MBridgeIds?) {}
    override fun onAdCloseWithNIReward(ids: MBridgeIds?, rewardInfo: RewardInfo?) {}
    override fun onEndcardShow(ids: MBridgeIds?) {}
}

/** Load side of an app-open add-on of a rewarded load: the splash is queued as rewarded. */
internal open class RewardedAppOpenLoadListener(
    private val price: Double,
    private val handler: MBSplashHandler,
    private val context: Context,
    private val adapter: ZZS12,
    private val adExpiryTime: Int,
    private val crackleAdUnitId: String,
    private val paidEventCallback: PaidEventCallback,
    private val isAdLoaded: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val failCounter: AtomicInteger,
    private val format: AdFormat = AdFormat.R,
) : MBSplashLoadListener {
    override fun onLoadSuccessed(ids: MBridgeIds?, requestType: Int) = queueAd(adapter, context, format, handler, price,
        crackleAdUnitId, paidEventCallback, isAdLoaded, listener, failCounter, adExpiryTime, { handler.isReady }, ::release)

    override fun onLoadFailed(ids: MBridgeIds?, message: String?, code: Int) {
        release()
        giveUpSlot(failCounter, isAdLoaded, listener, AdsError(code, message.orEmpty()))
    }

    private fun release() {
        ZZS12.isAppOpenAdCalled.set(false)
        handler.onDestroy()
    }

    override fun isSupportZoomOut(ids: MBridgeIds?, supported: Boolean) {}
}

/** The same for a rewarded interstitial load. */
internal class RewardedInterstitialAppOpenLoadListener(
    price: Double, handler: MBSplashHandler, context: Context, adapter: ZZS12, adExpiryTime: Int, crackleAdUnitId: String,
    paidEventCallback: PaidEventCallback, isAdLoaded: AtomicBoolean, listener: CrackleAdListener, failCounter: AtomicInteger,
) : RewardedAppOpenLoadListener(price, handler, context, adapter, adExpiryTime, crackleAdUnitId, paidEventCallback, isAdLoaded,
    listener, failCounter, AdFormat.RI)

/** The same for an interstitial load. */
internal class InterstitialAppOpenLoadListener(
    price: Double, handler: MBSplashHandler, context: Context, adapter: ZZS12, adExpiryTime: Int, crackleAdUnitId: String,
    paidEventCallback: PaidEventCallback, isAdLoaded: AtomicBoolean, listener: CrackleAdListener, failCounter: AtomicInteger,
) : RewardedAppOpenLoadListener(price, handler, context, adapter, adExpiryTime, crackleAdUnitId, paidEventCallback, isAdLoaded,
    listener, failCounter, AdFormat.I)

/**
 * Show side of a splash shown in [parentView]: it frees the app-open slot when the splash ends. Shown
 * in the SDK's full-screen [activity], a completed splash also rewards and the activity closes.
 */
internal class AppOpenShowListener(
    private val impressionCallback: ImpressionCallback,
    private val listener: CrackleAdListener,
    private val parentView: ViewGroup,
    private val ad: MBSplashHandler,
    private val adapter: ZZS12,
    private val rewardListener: CrackleUserRewardListener? = null,
    private val activity: Activity? = null,
) : MBSplashShowListener {
    override fun onShowSuccessed(ids: MBridgeIds?) {
        impressionCallback()
        listener.onAdDisplayed()
    }

    override fun onShowFailed(ids: MBridgeIds?, message: String?) {
        end()
        CrackleAdManager.logError("onShowFailed=$message", "ssp=s${adapter.name}&core=1.2.4&sv=${adapter.sdkVersion}&av=1.2.4.0")
        listener.onAdFailedToShow(AdsError(0, message.orEmpty()))
    }

    override fun onAdClicked(ids: MBridgeIds?) = listener.onAdClicked()

    override fun onDismiss(ids: MBridgeIds?, type: Int) {
        end()
        // The SDK's dismiss types: 1 skipped, 2 countdown finished, 3 left through a click.
        if (type == 2) rewardListener?.onUserRewarded(CrackleReward())
        listener.onAdDismissed()
    }

    private fun end() {
        ZZS12.isAppOpenAdCalled.set(false)
        ad.onDestroy()
        (parentView.parent as? ViewGroup)?.removeView(parentView)
        activity?.finish()
    }

    override fun onAdTick(ids: MBridgeIds?, millisUntilFinished: Long) {}
    override fun onZoomOutPlayStart(ids: MBridgeIds?) {}
    override fun onZoomOutPlayFinish(ids: MBridgeIds?) {}
}

/**
 * A splash loaded for a rewarded, rewarded interstitial or interstitial slot: the SDK's full-screen
 * activity calls it with itself, and the splash is shown in it.
 */
internal class RewardedAppOpenShowListener(
    private val ad: MBSplashHandler,
    private val impressionCallback: ImpressionCallback,
    private val listener: CrackleAdListener,
    private val adapter: ZZS12,
    private val rewardListener: CrackleUserRewardListener? = null,
) : PaidEventCallback {
    override fun invoke(activity: Any?) {
        val host = activity as Activity
        val parentView = RelativeLayout(host)
        host.findViewById<ViewGroup>(android.R.id.content).addView(parentView)
        ad.setSplashShowListener(AppOpenShowListener(impressionCallback, listener, parentView, ad, adapter, rewardListener, host))
        ad.show(parentView)
    }
}

internal typealias RewardedInterstitialAppOpenShowListener = RewardedAppOpenShowListener

internal typealias AppOpenInterstitialShowListener = RewardedAppOpenShowListener
