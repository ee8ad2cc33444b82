package tech.jalvalor.core_sdk

import ads.cache.AdCache
import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

/**
 * The publisher app around the RTB SDK, for its example and tests: the SDK keeps its state in
 * singletons, so all of them share one initialization against one stand-in backend (kept for the
 * test JVM), with the ad units they use. Callbacks are logged as events.
 */
object RtbHost {
    val events = CopyOnWriteArrayList<String>()
    const val INTERSTITIAL = "app_1_Interstitial_0"
    const val CAPPED_INTERSTITIAL = "app_2_Interstitial_6"
    const val RTB_INTERSTITIAL = "app_4_Interstitial_8"
    const val HOUSE_AD_BANNER = "app_3_Banner_7"
    private val FORMATS = listOf("Interstitial", "Rewarded", "Rewarded Interstitial", "App Open", "Banner", "Native")
    /** The ad unit of [format] that only the Mintegral adapter (SSP 12) serves. */
    fun mintegral(format: String) = "app_5_${format.replace(" ", "")}_1${FORMATS.indexOf(format)}"
    const val LEGACY_GMA_INTERSTITIAL = "app_5_Interstitial_9"
    private var started = false

    val backend: RtbBackendStandIn by lazy {
        RtbBackendStandIn().apply {
            FORMATS.forEachIndexed { i, format ->
                unit(format, "app_1_${format.replace(" ", "")}_$i")
                unit(format, mintegral(format), ssps = listOf("12"), mintegralUnit = "100~20$i")
            }
            unit("Interstitial", CAPPED_INTERSTITIAL, cap = 1)
            unit("Interstitial", RTB_INTERSTITIAL, ssps = listOf("10"))
            unit("Interstitial", LEGACY_GMA_INTERSTITIAL, ssps = listOf("18"))
            // A banner that only house ads (SSP 13) serve.
            houseAd("house1", "/media/house.png")
            unit("Banner", HOUSE_AD_BANNER, houseAdIds = ",house1", ssps = listOf("13"))
        }
    }

    fun log(event: String) {
        println("Crackle -> $event")
        events.add(event)
    }

    fun waitFor(what: String) = waitUntil(what) { events.any { it.startsWith(what) } }

    fun waitUntil(what: String, done: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        error("no $what in $events")
    }

    /** The device is online and the app holds its permissions; the SDK is initialized once. */
    fun start(): RtbBackendStandIn {
        events.clear()
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE)
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        val backend = backend
        if (!started) {
            started = true
            CrackleSettings.setGdprConsent(true)
            CrackleSdk.initialize(context) { log("initialized") }
            waitFor("initialized")
            waitUntil("config and house ads") { AdCache.config.adUnitData.isNotEmpty() && AdCache.consentFlags.enabled == true }
            // Remote Config was read at start; other tests' Firebase fetches must not reach this backend.
            System.clearProperty("firebase.remoteconfig.url")
        }
        return backend
    }

    fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    fun listener(name: String) = object : CrackleAdListener {
        override fun onAdLoaded(eCPM: Double) = log("$name loaded eCPM=$eCPM")
        override fun onAdFailedToLoad(adsError: AdsError) = log("$name failed to load: ${adsError.code} ${adsError.description}")
        override fun onAdDisplayed() = log("$name displayed")
        override fun onAdClicked() = log("$name clicked")
        override fun onAdDismissed() = log("$name dismissed")
        override fun onAdFailedToShow(adsError: AdsError) = log("$name failed to show: ${adsError.description}")
    }

    fun viewListener(name: String) = object : CrackleAdViewAdListener {
        override fun onAdLoaded(eCPM: Double) = log("$name loaded eCPM=$eCPM")
        override fun onAdFailedToLoad(adsError: AdsError) = log("$name failed to load: ${adsError.code} ${adsError.description}")
        override fun onAdClicked() = log("$name clicked")
    }
}
