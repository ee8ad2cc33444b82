package `in`.mellavo.admon.feature

import android.app.Activity
import android.os.Looper
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import androidx.work.Configuration
import androidx.work.WorkManager
import com.sun.net.httpserver.HttpServer
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.Mediation
import `in`.mellavo.admon.adSources.prebid.PrebidPlatform
import `in`.mellavo.admon.audioMediation.AudioMediation
import `in`.mellavo.admon.callbacks.AudioMediationListeners
import `in`.mellavo.admon.callbacks.FeatureListeners
import `in`.mellavo.admon.callbacks.MediationListeners
import `in`.mellavo.admon.data.ApplicationData
import `in`.mellavo.admon.feature.limitedAdTypesInit.LimitedAdTypesInit
import `in`.mellavo.admon.feature.video.rvCoolDownPayers.RVCoolDownPayers
import `in`.mellavo.admon.mediation.config.ConfigDownloadManager
import `in`.mellavo.admon.multiMediation.abInfra.AbJsonDownloader
import `in`.mellavo.admon.util.AndroidDownloadManager
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingSyncManager
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The game's part for the mediation features under Robolectric: an activity, the listeners the game
 * registers (AdsManager implements all three), the AdmonConfig, and one local server standing in for
 * the config host, the mediation backend, the tracking collector and the Prebid server.
 * start() runs AdmonMediation.initialize as the game does and waits for onInitialized.
 */
object FeatureHost {
    val config = TestAdmonConfig()
    /** Listener calls, "name:args". */
    val events = CopyOnWriteArrayList<String>()
    /** Requests the servers got, "METHOD path?query body". */
    val requests = CopyOnWriteArrayList<String>()
    /** Answers by path (exact or prefix ending with "*"): status to body. */
    val answers = ConcurrentHashMap<String, Pair<Int, String>>()
    lateinit var activity: Activity
        private set

    private val server: HttpServer by lazy {
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                val path = exchange.requestURI.path
                requests.add("${exchange.requestMethod} ${exchange.requestURI} $body")
                val answer = answers[path]
                    ?: answers.entries.firstOrNull { it.key.endsWith("*") && path.startsWith(it.key.dropLast(1)) }?.value
                    ?: (404 to "")
                // The admon service answers a sealed request (msg, ts, e=3) sealed with the key of its ts.
                val ts = Regex("(?:^|&)ts=(\\d+)").find(body)?.groupValues?.get(1)
                val sealed = ts != null && Regex("(?:^|&)e=3(?:&|$)").containsMatchIn(body) && answer.second.isNotEmpty()
                val bytes = (if (sealed) AndroidDownloadManager.Security.getEncryptedMessage(answer.second, ts!!.toInt()) else answer.second).toByteArray()
                exchange.sendResponseHeaders(answer.first, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
                exchange.close()
            }
            start()
        }
    }

    /** Starts so far in this JVM; the ad unit ids of saveMediationConfig carry it. */
    private var session = 0x100

    /**
     * This start's MAX ad unit id for [name] (hex, e.g. "a1"): 16 hex digits, new for every start, as
     * the MAX stand-in's ads and the platform's ad objects are kept per id for the whole JVM.
     */
    fun unit(name: String): String = session.toString(16).padStart(12, '0') + name.padStart(4, '0')

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    private val mediationListeners = object : MediationListeners {
        override fun onInitializationFailed() { events.add("onInitializationFailed") }
        override fun onInitialized(data: String) { events.add("onInitialized:$data") }
        override fun onInterstitialAdDisplayed() { events.add("onInterstitialAdDisplayed") }
        override fun onInterstitialAdHidden() { events.add("onInterstitialAdHidden") }
        override fun onRewardedVideoAdDisplayed() { events.add("onRewardedVideoAdDisplayed") }
        override fun onRewardedVideoAdHidden(rewarded: Boolean, featureData: String) {
            events.add("onRewardedVideoAdHidden:$rewarded:$featureData")
        }
        override fun onBannerAdLoaded() { events.add("onBannerAdLoaded") }
        override fun onScreenTransitionAdDisplayed() { events.add("onScreenTransitionAdDisplayed") }
        override fun onScreenTransitionAdHidden(screenTransitionTrigger: Int) {
            events.add("onScreenTransitionAdHidden:$screenTransitionTrigger")
        }
        override fun onAdOnInactivityDisplayed() { events.add("onAdOnInactivityDisplayed") }
        override fun onAdRevenuePaid(adName: String, adUnitId: String, networkName: String, networkPlacement: String, revenue: String, formatLabel: String, id: Int, gamePlacement: String) {
            events.add("onAdRevenuePaid:$networkName:$formatLabel:$gamePlacement")
        }
    }

    private val featureListeners = object : FeatureListeners {
        override fun onP2EITAdReady() { events.add("onP2EITAdReady") }
        override fun showAdOnInactivityToaster(duration: Int, minVisibleDuration: Int) {
            events.add("showAdOnInactivityToaster:$duration:$minVisibleDuration")
        }
        override fun updateAutoSurfacingEligibilityForBrightSdk(data: String) {
            events.add("updateAutoSurfacingEligibilityForBrightSdk:$data")
        }
        override fun onW2eLadderSessionUpdated(data: String) { events.add("onW2eLadderSessionUpdated:$data") }
        override fun onMysteryBoxSessionUpdated(data: String) { events.add("onMysteryBoxSessionUpdated:$data") }
        override fun showScreenTransitionAdBreakScreen(configId: Int, loadTime: Int, json: String) {
            events.add("showScreenTransitionAdBreakScreen:$configId:$loadTime:$json")
        }
        override fun rvCoolDownPayersData(data: String) { events.add("rvCoolDownPayersData:$data") }
        override fun rvAfterRewardData(data: String) { events.add("rvAfterRewardData:$data") }
    }

    private val audioListeners = object : AudioMediationListeners {}

    /**
     * A fresh start of the mediation for this test: the config reset and then set by [configure], the
     * servers pointed here, a new activity, and AdmonMediation.initialize run through to onInitialized.
     * [fresh] false starts a later session on the same device: the store keeps what the last one left.
     */
    fun start(before: () -> Unit = {}, fresh: Boolean = true, configure: TestAdmonConfig.() -> Unit = {}): AdmonMediation {
        session++
        if (System.getProperty("feature.logs") != null) org.robolectric.shadows.ShadowLog.stream = System.out
        // Robolectric runs no manifest providers, so WorkManager's own initializer never runs.
        val app = RuntimeEnvironment.getApplication()
        try {
            WorkManager.getInstance(app)
        } catch (e: IllegalStateException) {
            WorkManager.initialize(app, Configuration.Builder().build())
        }
        config.reset()
        config.configure()
        events.clear()
        requests.clear()
        answers.clear()
        ConfigDownloadManager.CONFIG_HOST = url
        TrackingSyncManager.BASE_URL = url
        LimitedAdTypesInit.PROD_URL = "$url/admon/rest"
        RVCoolDownPayers.PROD_URL = "$url/admon/rest"
        PrebidPlatform.SERVER_URL = "$url/openrtb2/auction"
        PrebidPlatform.STATUS_URL = "$url/status"
        AbJsonDownloader.RUNTIME_PATH = "$url/ps_core_web/runtime/<gid>/<buildType>/runtime.json"
        MediationUtil.IP_LOOKUP_URL = "$url/ip"
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AdmonMediationSettings.setActivity(activity)
        AdmonMediationSettings.setActivityClass(Activity::class.java)
        val admon = AdmonMediation.instance
        // The JVM keeps one AdmonMediation across tests: each test starts it as a new session would.
        admon.isInitialized = false
        admon.mediation = Mediation()
        admon.audioMediation = AudioMediation()
        admon.featureController = FeatureController()
        admon.applicationData = ApplicationData()
        admon.setCallbacks(mediationListeners, featureListeners, audioListeners)
        admon.admonConfig = config
        if (fresh) freshInstall()
        // What earlier sessions left on the device (cached configs, user data).
        before()
        admon.initialize(config)
        waitFor { events.any { it.startsWith("onInitialized") || it == "onInitializationFailed" } }
        check(events.none { it == "onInitializationFailed" }) { "initialization failed" }
        return admon
    }

    /**
     * The settings store and the history database are process-wide (DataBaseHelper.instance) and so
     * outlive a test in the JVM: each start empties them, as on a fresh install.
     */
    private fun freshInstall() {
        val helper = DataBaseHelper.instance
        if (!helper.isInitialized) return
        helper.primitiveSettings.clear()
        val driver = DataBaseHelper::class.java.getDeclaredField("driver").apply { isAccessible = true }.get(helper) as SqlDriver?
            ?: return
        val tables = driver.executeQuery(
            null,
            "SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata'",
            { cursor ->
                val names = mutableListOf<String>()
                while (cursor.next().value) names.add(cursor.getString(0)!!)
                QueryResult.Value(names)
            },
            0
        ).value
        for (table in tables) driver.execute(null, "DELETE FROM $table", 0)
    }

    /** Writes a file where the mediation keeps its files (what an earlier session saved). */
    fun saveFile(name: String, content: String) {
        AdmonMediation.instance.utilPlatform.writeFile(name, content)
    }

    /**
     * The cached mediation config (config.json) of an earlier session: client 0, variant 0, these MAX
     * ad units (by default this start's unit("a1"), ...) for the default user type "d"; [bannerUnit]
     * replaces the whole banner entry (JSON) when given.
     */
    fun saveMediationConfig(
        interstitial: List<String> = listOf(unit("a1")),
        rvBackfill: List<String> = listOf(unit("a2")),
        video: List<String> = listOf(unit("c1")),
        banner: List<String> = listOf(unit("b1")),
        appOpen: List<String> = listOf(unit("d1")),
        bannerUnit: String? = null,
    ) {
        fun ids(list: List<String>) = list.joinToString(",") { "\"$it\"" }
        saveFile(
            "${config.game}-prod-config.json",
            """{"version":1,"publicationDate":"2026-01-01","maxAds":[{"banners":[${bannerUnit ?: """{"d":[${ids(banner)}]}"""}],""" +
                """"interstitials":[{"d":{"it":[${ids(interstitial)}],"rvb":[${ids(rvBackfill)}]}}],""" +
                """"videos":[{"d":[${ids(video)}]}],"appOpen":[{"d":[${ids(appOpen)}]}]}]}"""
        )
    }

    /** Runs the main looper (clock included) until [done], for at most 30 s. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out; listener calls: $events" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    /** Lets the background work started by a call finish: the main looper runs for [millis]. */
    fun settle(millis: Long = 300) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
