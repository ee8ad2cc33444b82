/*
 * Declares what an ad network adapter must provide, with no code of its own. Boolean properties
 * and per-format predicates describe what the adapter handles. init starts it, and getBid asks for
 * a price. One load method per format reports to a listener, and each show and destroy method
 * takes the ad object back. Ads, except native ones, travel as Any, so each adapter must cast them
 * to its own type.
 */
package tech.jalvalor.core_sdk.ssp

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.annotation.Keep
import app.functions.ImpressionCallback
import app.functions.PaidEventCallback
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdBidListener
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

/**
 * An SSP adapter. Adapters are found by reflection from DefaultSspList and keyed by [name].
 * Loads report through the given listener; the loaded ad is queued in the SDK's cache by the
 * adapter, and shows take the cached ad object back.
 */
@Keep
interface SSP {
    val name: String
    val sdkVersion: String
    val adapterVersion: String
    val isCompatibleWithPublisher: Boolean
    val isInitRequired: Boolean
    val isBidSupported: Boolean
    val isCachingSupported: Boolean
    val isAdAttributionEnabled: Boolean
    val isInterstitialSupported: Boolean
    val isRewardedSupported: Boolean
    val isRewardedInterstitialSupported: Boolean
    val isAppOpenSupported: Boolean
    val isNativeAdSupported: Boolean
    /**
     * Unlike the flat Boolean properties above, banner support is asked per AdFormat, since an
     * adapter may take some banner formats and not others.
     */
    fun isBannerAdSupported(adFormat: AdFormat): Boolean
    fun isAddOnAdUnitIdSupported(adFormat: AdFormat): Boolean
    fun canSetFloorPriceProgrammatically(): Boolean
    /**
     * This returns an Int rather than a Boolean, so a caller compares it with the values the
     * implementation uses instead of testing it for truth.
     */
    fun canPassKeyValueInReporting(): Int

    /**
     * Completion is reported through ImpressionCallback, not a return value. Work that needs the
     * adapter started has to wait for that callback.
     */
    fun init(
        context: Context,
        appKey: String,
        classPath: String,
        mediationVersion: Int,
        crackleId: String,
        initCallback: ImpressionCallback
    )

    /**
     * The result comes later through AdBidListener, not as a return value. addOnAdUnits maps
     * further formats to their own ad unit ids for the same bid.
     */
    fun getBid(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        floorPrice: Double,
        addOnAdUnits: Map<AdFormat, String>,
        isNormalBanner: Boolean,
        crackleAdUnitId: String,
        crackleInAppListener: AdBidListener
    )

    /**
     * The outcome arrives as onAdLoaded with the eCPM, or as onAdFailedToLoad. adData is Any and
     * is read only by the adapter, timeoutMs is in milliseconds, and adExpiryTime is an Int.
     */
    fun loadInterstitialAd(
        context: Context, adUnitId: String, crackleAdListener: CrackleAdListener,
        impressionCallback: ImpressionCallback, paidEventCallback: PaidEventCallback, floorPrice: Double,
        adData: Any, addOnAdUnits: Map<AdFormat, String>, timeoutMs: Long, bundle: Bundle, adExpiryTime: Int, crackleAdUnitId: String,
    )

    /**
     * Same parameters as the interstitial load. The rewarded interstitial and app open loads below
     * share this list too, so a change to one usually belongs in all four.
     */
    fun loadRewardedAd(
        context: Context, adUnitId: String, crackleAdListener: CrackleAdListener,
        impressionCallback: ImpressionCallback, paidEventCallback: PaidEventCallback, floorPrice: Double,
        adData: Any, addOnAdUnits: Map<AdFormat, String>, timeoutMs: Long, bundle: Bundle, adExpiryTime: Int, crackleAdUnitId: String,
    )

    fun loadRewardedInterstitialAd(
        context: Context, adUnitId: String, crackleAdListener: CrackleAdListener,
        impressionCallback: ImpressionCallback, paidEventCallback: PaidEventCallback, floorPrice: Double,
        adData: Any, addOnAdUnits: Map<AdFormat, String>, timeoutMs: Long, bundle: Bundle, adExpiryTime: Int, crackleAdUnitId: String,
    )

    fun loadAppOpenAd(
        context: Context, adUnitId: String, crackleAdListener: CrackleAdListener,
        impressionCallback: ImpressionCallback, paidEventCallback: PaidEventCallback, floorPrice: Double,
        adData: Any, addOnAdUnits: Map<AdFormat, String>, timeoutMs: Long, bundle: Bundle, adExpiryTime: Int, crackleAdUnitId: String,
    )

    /**
     * A list of formats is passed, and the result goes to CrackleAdViewAdListener. That listener
     * has no display or dismiss events, only load, failure and click. adRequestId is not present
     * in the full-screen loads.
     */
    fun loadBannerAd(
        context: Context, adUnitId: String, adFormat: List<AdFormat>, crackleAdViewAdListener: CrackleAdViewAdListener,
        impressionCallback: ImpressionCallback, paidEventCallback: PaidEventCallback, floorPrice: Double,
        adData: Any, addOnAdUnits: Map<AdFormat, String>, timeoutMs: Long, bundle: Bundle, adExpiryTime: Int,
        isNormalBanner: Boolean, crackleAdUnitId: String, adRequestId: String,
    )

    /**
     * Unlike banner and unified loads, this takes neither addOnAdUnits nor isNormalBanner.
     */
    fun loadNativeAd(
        context: Context, adUnitId: String, crackleAdViewAdListener: CrackleAdViewAdListener,
        impressionCallback: ImpressionCallback, paidEventCallback: PaidEventCallback, floorPrice: Double,
        adData: Any, timeoutMs: Long, bundle: Bundle, adExpiryTime: Int, crackleAdUnitId: String, adRequestId: String,
    )

    /**
     * This combines the banner parameters with a separate nativeAdUnitId, so one request can cover
     * both a banner and a native unit.
     */
    fun loadUnifiedAd(
        context: Context, adUnitId: String, adFormat: List<AdFormat>, crackleAdViewAdListener: CrackleAdViewAdListener,
        impressionCallback: ImpressionCallback, paidEventCallback: PaidEventCallback, floorPrice: Double,
        adData: Any, addOnAdUnits: Map<AdFormat, String>, timeoutMs: Long, bundle: Bundle, adExpiryTime: Int,
        isNormalBanner: Boolean, crackleAdUnitId: String, nativeAdUnitId: String, adRequestId: String,
    )

    /**
     * ad is the object the load put in the cache. Display, click, dismiss and show failure go to
     * crackleAdListener.
     */
    fun showInterstitialAd(
        activity: Activity, ad: Any, crackleAdListener: CrackleAdListener,
        impressionCallback: ImpressionCallback, paidEventCallback: PaidEventCallback, adDurationInSec: Int
    )

    fun showAppOpenAd(
        activity: Activity, ad: Any, crackleAdListener: CrackleAdListener,
        impressionCallback: ImpressionCallback, paidEventCallback: PaidEventCallback, adDurationInSec: Int
    )

    /**
     * Rewarded shows add a CrackleUserRewardListener, which receives onUserRewarded with the
     * earned CrackleReward.
     */
    fun showRewardedAd(
        activity: Activity, ad: Any, crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener, impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback, adDurationInSec: Int,
    )

    fun showRewardedInterstitialAd(
        activity: Activity, ad: Any, crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener, impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback, adDurationInSec: Int,
    )

    /**
     * This returns the ViewGroup built from the binder's views. The caller must attach it, since
     * nothing here adds it to a layout.
     */
    fun showNativeAd(context: Context, ad: CrackleNativeAd, crackleNativeAdViewBinder: CrackleNativeAdViewBinder): ViewGroup

    /**
     * This fills a container the caller supplies. customLayout and mediaView may be null, and
     * clickableViews lists the views that should take clicks.
     */
    fun showMaxNativeAd(
        context: Context, ad: CrackleNativeAd, customLayout: View?, container: ViewGroup,
        mediaView: View?, clickableViews: List<View>
    ): ViewGroup

    /**
     * The destroy methods take the ad as Any, except native, which takes the typed
     * CrackleNativeAd.
     */
    fun destroyBannerAd(ad: Any)
    fun destroyInterstitialAd(ad: Any)
    fun destroyRewardedAd(ad: Any)
    fun destroyRewardedInterstitialAd(ad: Any)
    fun destroyAppOpenAd(ad: Any)
    fun destroyNativeAd(ad: CrackleNativeAd)
    /**
     * The volume is a Double, and its range is left to the implementation.
     */
    fun setAppVolume(context: Context, volume: Double)
    fun registerWebView(webView: WebView)
}
