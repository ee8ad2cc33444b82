package tech.jalvalor.core_sdk

import ads.cache.AdCache
import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import tech.jalvalor.core_sdk.ads.CrackleMediationAdView
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

/**
 * The RTB SDK's start: a publisher app's part. Initializes the SDK against stand-in backends
 * (RtbBackendStandIn), then loads and shows each ad format the SDK offers and prints every
 * callback. Run alone: mvn -q test -Dtest=RtbSdkExample
 */
@RunWith(RobolectricTestRunner::class)
class RtbSdkExample {
    private val events = mutableListOf<String>()

    private fun log(event: String) {
        println("Crackle -> $event")
        events.add(event)
    }

    private fun waitFor(what: String) = waitUntil(what) { events.any { it.startsWith(what) } }

    private fun waitUntil(what: String, done: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        error("no $what in $events")
    }

    private fun listener(name: String) = object : CrackleAdListener {
        override fun onAdLoaded(eCPM: Double) = log("$name loaded eCPM=$eCPM")
        override fun onAdFailedToLoad(adsError: AdsError) = log("$name failed to load: ${adsError.code} ${adsError.description}")
        override fun onAdDisplayed() = log("$name displayed")
        override fun onAdClicked() = log("$name clicked")
        override fun onAdDismissed() = log("$name dismissed")
        override fun onAdFailedToShow(adsError: AdsError) = log("$name failed to show: ${adsError.description}")
    }

    private fun viewListener(name: String) = object : CrackleAdViewAdListener {
        override fun onAdLoaded(eCPM: Double) = log("$name loaded eCPM=$eCPM")
        override fun onAdFailedToLoad(adsError: AdsError) = log("$name failed to load: ${adsError.code} ${adsError.description}")
        override fun onAdClicked() = log("$name clicked")
    }

    @Test
    fun run() {
        RtbBackendStandIn().use { backend ->
            listOf("Interstitial", "Rewarded", "Rewarded Interstitial", "App Open", "Banner", "Native")
                .forEachIndexed { i, format -> backend.unit(format, "app_1_${format.replace(" ", "")}_$i") }
            val context = RuntimeEnvironment.getApplication()
            // The device is online.
            val connectivity = context.getSystemService(ConnectivityManager::class.java)
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
                ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })

            CrackleSettings.setGdprConsent(true)
            CrackleSdk.initialize(context) { log("initialized") }
            waitFor("initialized")
            waitUntil("config") { AdCache.config.adUnitData.isNotEmpty() }
            val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

            // Full-screen formats: the app's mediation bids 0.50 for each slot; the SDK must beat it.
            val interstitial = CrackleInterstitialAd(context, "app_1_Interstitial_0")
            interstitial.setListener(listener("interstitial"))
            interstitial.sendBidPrice(0.5)
            interstitial.loadAd()
            waitFor("interstitial loaded")
            interstitial.sendWinNotice()
            interstitial.showAd(activity)
            waitFor("interstitial dismissed")

            val rewarded = CrackleRewardedAd(context, "app_1_Rewarded_1")
            rewarded.setListener(listener("rewarded"))
            rewarded.setRewardedListener { log("rewarded user: ${it.amount} ${it.type}") }
            rewarded.sendBidPrice(0.5)
            rewarded.loadAd()
            waitFor("rewarded loaded")
            rewarded.showAd(activity)
            waitFor("rewarded dismissed")

            val rewardedInterstitial = CrackleRewardedInterstitialAd(context, "app_1_RewardedInterstitial_2")
            rewardedInterstitial.setListener(listener("rewarded interstitial"))
            rewardedInterstitial.setRewardedListener { log("rewarded interstitial user: ${it.amount} ${it.type}") }
            rewardedInterstitial.sendBidPrice(0.5)
            rewardedInterstitial.loadAd()
            waitFor("rewarded interstitial loaded")
            rewardedInterstitial.showAd(activity)
            waitFor("rewarded interstitial dismissed")

            val appOpen = CrackleAppOpenAd(context, "app_1_AppOpen_3")
            appOpen.setListener(listener("app open"))
            appOpen.sendBidPrice(0.5)
            appOpen.loadAd()
            waitFor("app open loaded")
            appOpen.showAd(activity)
            waitFor("app open dismissed")

            // Banner in the app's layout.
            val banner = CrackleAdView(activity)
            activity.setContentView(FrameLayout(activity).apply { addView(banner) })
            banner.setAdUnit("app_1_Banner_4")
            banner.setAdSizes(AdSize.BANNER)
            banner.setListener(viewListener("banner"))
            banner.sendBidPrice(0.5)
            banner.loadAd()
            waitFor("banner loaded")
            log("banner shows ${banner.getChildAt(0)?.javaClass?.simpleName}")
            banner.destroy()

            val mediationBanner = CrackleMediationAdView(activity)
            mediationBanner.setAdUnit("app_1_Banner_4")
            mediationBanner.setAdSizes(AdSize.BANNER)
            mediationBanner.setListener(viewListener("mediation banner"))
            mediationBanner.sendBidPrice(0.5)
            mediationBanner.loadAd()
            waitFor("mediation banner loaded")
            log("mediation banner view ${mediationBanner.getView().javaClass.simpleName}")
            mediationBanner.destroy()

            // Native through the ad loader, bound to the SDK's native template.
            val loader = CrackleAdLoader.Builder(activity, "app_1_Native_5")
                .forNativeAd { ad -> log("native ad ${(ad as? CrackleNativeAd)?.headline ?: ad}"); bindNative(activity, ad) }
                .withCrackleListener(viewListener("native"))
                .build()
            loader.sendBidPrice(0.5)
            loader.loadAd()
            waitFor("native loaded")
            waitFor("native bound")
            loader.destroy()

            log("backend calls ${backend.paths().distinct()}")
        }
    }

    private fun bindNative(activity: Activity, ad: Any?) {
        val nativeAd = ad as? CrackleNativeAd ?: return
        // The app's own layout (here the SDK's medium template) and the ids of its asset views.
        val binder = CrackleNativeAdViewBinder.Builder(R.layout.d)
            .setHeadlineTextViewId(R.id.e).setBodyTextViewId(R.id.c).setAdvertiserTextViewId(R.id.h)
            .setIconImageViewId(R.id.a).setMediaContentViewGroupId(R.id.b).setCallToActionButtonId(R.id.d)
            .build()
        val view: View = AdCache.sspsByName.getValue(nativeAd.sspName).showNativeAd(activity, nativeAd, binder)
        log("native bound ${view.javaClass.simpleName} headline=${view.findViewById<android.widget.TextView>(R.id.e)?.text}")
    }
}
