/*
 * Runs the SDK as an app would under Robolectric, against the backend object that RtbHost.start
 * returns. Each test builds ad objects and calls them in a fixed order: set a listener, send a bid
 * price, load, then show. It then checks either the event strings RtbHost logs or the state left
 * in shared singletons such as AdCache, AdStatsTracker, FrequencyCapper and ConfigStore. Listeners
 * made by listener and viewListener log under a name prefix, and waitFor and waitUntil block until
 * an event or a condition appears. Tests that add backend units call fetchAndSaveApi before
 * loading them, and tests that change singletons undo those changes before returning.
 */
package tech.jalvalor.core_sdk

import ads.cache.AdCache
import ads.cache.AdStatsTracker
import ads.cache.AdUnitCollection
import ads.cache.AdUnitDataSyncer
import ads.cache.CachedAd
import ads.cache.FullScreenAdCache
import ads.cache.ConfigStore
import ads.cache.ErrorReporter
import ads.cache.FailLogUploader
import ads.cache.FreqCapHelper
import ads.cache.FrequencyCapper
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.SspConfig
import android.app.Activity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tech.jalvalor.core_sdk.RtbHost.events
import tech.jalvalor.core_sdk.RtbHost.listener
import tech.jalvalor.core_sdk.RtbHost.viewListener
import tech.jalvalor.core_sdk.RtbHost.waitFor
import tech.jalvalor.core_sdk.RtbHost.waitUntil
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import tech.jalvalor.core_sdk.ads.CrackleMediationAdView
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitStats
import tech.jalvalor.core_sdk.core.Envelope
import tech.jalvalor.s14.ZZS18
import tech.jalvalor.s5.AppOpenShowListener
import tech.jalvalor.s5.ZZS12
import com.mbridge.msdk.out.MBSplashHandler

/** The RTB SDK's jobs as a publisher app runs them (RtbHost), against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class CrackleSdkJobsTest {
    /**
     * Set anew before each test, because tests add units to it, toggle configDown on it and read
     * the requests it recorded.
     */
    private lateinit var backend: RtbBackendStandIn
    /**
     * A getter, so each use reads the Robolectric application of the running test.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        // The first test reads the config request from the recorded paths right after this call,
        // so it expects RtbHost.start to have driven the SDK's config fetch by the time it
        // returns.
        backend = RtbHost.start()
    }

    /** A banner view of [unit] in [activity]'s layout that bids 0.50 and loads, logging as [name]. */
    private fun loadBanner(activity: Activity, unit: String, name: String) = CrackleAdView(activity).also { banner ->
        banner.setAdUnit(unit); banner.setAdSizes(AdSize.BANNER); banner.setListener(viewListener(name)); banner.sendBidPrice(0.5)
        // The banner is attached to the activity's layout before loadAd, so callers can wait for
        // it to gain a child view once it loads.
        activity.setContentView(FrameLayout(activity).apply { addView(banner) })
        banner.loadAd()
    }

    /** Loads [unit] as the app's mediation bids 0.50, shows it and returns its events. */
    private fun loadAndShow(name: String, unit: String, ad: (String) -> Any): List<String> {
        val activity = RtbHost.activity()
        val adObject = ad(unit)
        // The runtime type picks the calls, because the four ad classes are distinct types. The
        // when has no else branch, so an object of any other type is never loaded, and the waitFor
        // below would not see "loaded". Only the two rewarded kinds log "<name> reward <amount>".
        when (adObject) {
            is CrackleInterstitialAd -> adObject.run { setListener(listener(name)); sendBidPrice(0.5); loadAd() }
            is CrackleRewardedAd -> adObject.run { setListener(listener(name)); setRewardedListener { RtbHost.log("$name reward ${it.amount}") }; sendBidPrice(0.5); loadAd() }
            is CrackleRewardedInterstitialAd -> adObject.run { setListener(listener(name)); setRewardedListener { RtbHost.log("$name reward ${it.amount}") }; sendBidPrice(0.5); loadAd() }
            is CrackleAppOpenAd -> adObject.run { setListener(listener(name)); sendBidPrice(0.5); loadAd() }
        }
        // Show is only called once the listener has logged the load.
        waitFor("$name loaded")
        when (adObject) {
            is CrackleInterstitialAd -> adObject.showAd(activity)
            is CrackleRewardedAd -> adObject.showAd(activity)
            is CrackleRewardedInterstitialAd -> adObject.showAd(activity)
            is CrackleAppOpenAd -> adObject.showAd(activity)
        }
        // Events are collected only after the dismissal, so the returned list covers the whole
        // show.
        waitFor("$name dismissed")
        // Strips the name and any eCPM tail, so "interstitial loaded eCPM 0.75" becomes "loaded"
        // and "rewarded reward 1" becomes "reward 1".
        return events.filter { it.startsWith(name) }.map { it.removePrefix("$name ").substringBefore(" eCPM") }
    }

    @Test
    fun `initialize loads the config from the backend, keeps it and adds the adapters it names`() {
        assertTrue(backend.paths().contains("/user-module/v5/getAppIdAdUnitsMap"))
        // The backend's config lists SSPs 3, 10, 12, 13 and 17, and this checks that at least
        // three of them have adapters.
        assertTrue(AdCache.sspsByName.keys.containsAll(listOf("3", "10", "13")))
        // getAdUnits suspends, so runBlocking is needed; it reads what ConfigStore saved, not what
        // AdCache holds.
        val stored = runBlocking { ConfigStore(context).getAdUnits() }
        assertTrue(stored.adUnitData.any { it.adUnitId == RtbHost.INTERSTITIAL })
    }

    @Test
    fun `interstitial loads above the bid and shows`() {
        assertEquals(listOf("loaded", "displayed", "dismissed"),
            loadAndShow("interstitial", RtbHost.INTERSTITIAL) { CrackleInterstitialAd(context, it) })
    }

    @Test
    fun `the legacy GMA adapter (ZZS18) loads and shows an interstitial`() {
        // The SDK keeps ZZS18 in place of ZZS3 for GMA 23.3.0 or older; the stand-in is newer.
        AdCache.sspsByName["18"] = ZZS18.instance
        // ZZS18 is registered under "18" before the load, so the legacy unit has an adapter to go
        // to.
        assertEquals(listOf("loaded", "displayed", "dismissed"),
            loadAndShow("legacy gma", RtbHost.LEGACY_GMA_INTERSTITIAL) { CrackleInterstitialAd(context, it) })
        // Removed, so later tests see only the adapters that the config added.
        AdCache.sspsByName.remove("18")
    }

    @Test
    fun `rewarded ad rewards the user`() {
        // The reward event is expected to come between display and dismissal.
        assertEquals(listOf("loaded", "displayed", "reward 1", "dismissed"),
            loadAndShow("rewarded", "app_1_Rewarded_1") { CrackleRewardedAd(context, it) })
    }

    @Test
    fun `rewarded interstitial rewards the user`() {
        assertEquals(listOf("loaded", "displayed", "reward 1", "dismissed"),
            loadAndShow("rewarded interstitial", "app_1_RewardedInterstitial_2") { CrackleRewardedInterstitialAd(context, it) })
    }

    @Test
    fun `app open ad loads and shows`() {
        assertEquals(listOf("loaded", "displayed", "dismissed"),
            loadAndShow("app open", "app_1_AppOpen_3") { CrackleAppOpenAd(context, it) })
    }

    @Test
    fun `a Mintegral splash shown in a rewarded slot rewards when its countdown finishes, not when skipped`() {
        val activity = RtbHost.activity()
        // No ad is loaded here: onDismiss is called directly, first with type 1 and then with 2.
        // The assert expects only type 2 to invoke the reward callback, and to do so before the
        // dismiss event.
        for (type in 1..2) AppOpenShowListener({}, listener("splash $type"), FrameLayout(activity), MBSplashHandler("1", "2"),
            ZZS12(), { RtbHost.log("splash $type reward ${it.amount}") }, activity).onDismiss(null, type)
        assertEquals(listOf("splash 1 dismissed", "splash 2 reward 1", "splash 2 dismissed"), events.filter { it.startsWith("splash ") })
    }

    @Test
    fun `the Ad Manager adapter 17 loads and shows each format`() {
        // Each name, with its spaces removed, also forms the unit id; for example, "Rewarded
        // Interstitial" becomes "app_17_RewardedInterstitial_s17".
        val formats = listOf<Pair<String, (String) -> Any>>("Interstitial" to { CrackleInterstitialAd(context, it) },
            "Rewarded" to { CrackleRewardedAd(context, it) }, "Rewarded Interstitial" to { CrackleRewardedInterstitialAd(context, it) },
            "App Open" to { CrackleAppOpenAd(context, it) })
        (formats.map { it.first } + "Banner" + "Native").forEach { backend.unit(it, "app_17_${it.replace(" ", "")}_s17", ssps = listOf("17")) }
        // The units just added are only fetched by this call, and "1.2.4" matches the version
        // entry that the backend's remote config serves.
        runBlocking { ConfigStore(context).fetchAndSaveApi("1.2.4") }
        for ((format, ad) in formats) {
            val shown = loadAndShow("17 $format", "app_17_${format.replace(" ", "")}_s17", ad)
            // The list minus operator removes only the first "reward 1", so a rewarded show of
            // loaded, displayed, reward 1 and dismissed compares as three events.
            assertEquals(listOf("loaded", "displayed", "dismissed"), shown - "reward 1")
            // A reward must appear exactly for the two formats whose names start with "Rewarded".
            assertEquals(format.startsWith("Rewarded"), "reward 1" in shown)
        }
        val activity = RtbHost.activity()
        val banner = loadBanner(activity, "app_17_Banner_s17", "17 banner")
        // A filled banner is detected by its gaining a child view.
        waitUntil("17 banner view") { banner.childCount > 0 }
        banner.destroy()
        var nativeAd: Any? = null
        CrackleAdLoader.Builder(activity, "app_17_Native_s17").forNativeAd { nativeAd = it }.withCrackleListener(viewListener("17 native"))
            .build().apply { sendBidPrice(0.5); loadAd() }
        // The test waits for an ad from SSP "17" in particular, so an ad from another adapter
        // would not end the wait.
        waitUntil("17 native ad") { (nativeAd as? CrackleNativeAd)?.sspName == "17" }
    }

    @Test
    fun `banner view shows the loaded banner`() {
        val activity = RtbHost.activity()
        val banner = loadBanner(activity, "app_1_Banner_4", "banner")
        waitFor("banner loaded")
        waitUntil("banner view") { banner.childCount > 0 }
        banner.destroy()
    }

    @Test
    fun `mediation banner loads through the waterfall`() {
        val banner = CrackleMediationAdView(RtbHost.activity()).apply {
            setAdUnit("app_1_Banner_4"); setAdSizes(AdSize.BANNER); setListener(viewListener("mediation banner")); sendBidPrice(0.5)
        }
        banner.loadAd()
        waitFor("mediation banner loaded")
        // getView is cast to ViewGroup to count the children of the mediation view.
        assertTrue((banner.getView() as ViewGroup).childCount > 0)
        banner.destroy()
    }

    @Test
    fun `ad loader hands over a native ad`() {
        var nativeAd: Any? = null
        val loader = CrackleAdLoader.Builder(RtbHost.activity(), "app_1_Native_5")
            .forNativeAd { nativeAd = it }.withCrackleListener(viewListener("native")).build()
        loader.sendBidPrice(0.5)
        loader.loadAd()
        waitFor("native loaded")
        waitUntil("native ad") { nativeAd is CrackleNativeAd }
        // The native unit is expected to be filled by SSP "3".
        assertEquals("3", (nativeAd as CrackleNativeAd).sspName)
    }

    @Test
    fun `full-screen ads load and show through the Mintegral adapter`() {
        val formats = listOf<Pair<String, (String) -> Any>>("Interstitial" to { CrackleInterstitialAd(context, it) },
            "Rewarded" to { CrackleRewardedAd(context, it) }, "Rewarded Interstitial" to { CrackleRewardedInterstitialAd(context, it) },
            "App Open" to { CrackleAppOpenAd(context, it) })
        for ((format, ad) in formats) {
            // Only the two rewarded formats add "reward 1" between "displayed" and "dismissed".
            val rewarded = if (format.startsWith("Rewarded")) listOf("reward 1") else emptyList()
            assertEquals(listOf("loaded", "displayed") + rewarded + "dismissed", loadAndShow("mintegral $format", RtbHost.mintegral(format), ad))
        }
        // Polled, since the stats may be counted after the dismiss event. The data nests day, then
        // unit, then SSP, so each format's unit needs some day where SSP "12" has a loaded count
        // above zero.
        waitUntil("loads counted for SSP 12") {
            formats.all { (format, _) -> AdStatsTracker.data.payload.items.any { day -> day.payload.items.any { unit ->
                unit.adUnitId == RtbHost.mintegral(format) && unit.ssps.items.any { it.sspName == "12" && it.metrics.loaded > 0 } } } }
        }
    }

    @Test
    fun `banner and native ads load through the Mintegral adapter`() {
        val activity = RtbHost.activity()
        val banner = loadBanner(activity, RtbHost.mintegral("Banner"), "mintegral banner")
        waitFor("mintegral banner loaded")
        waitUntil("mintegral banner view") { banner.childCount > 0 }
        banner.destroy()
        var nativeAd: Any? = null
        val loader = CrackleAdLoader.Builder(activity, RtbHost.mintegral("Native"))
            .forNativeAd { nativeAd = it }.withCrackleListener(viewListener("mintegral native")).build()
        loader.sendBidPrice(0.5)
        loader.loadAd()
        waitUntil("mintegral native ad") { nativeAd is CrackleNativeAd }
        assertEquals("12", (nativeAd as CrackleNativeAd).sspName)
    }

    @Test
    fun `a full-screen load the Mintegral adapter cannot fill ends in onAdFailedToLoad`() {
        val formats = listOf<Pair<String, (String) -> Any>>("Interstitial" to { CrackleInterstitialAd(context, it) },
            "Rewarded" to { CrackleRewardedAd(context, it) }, "Rewarded Interstitial" to { CrackleRewardedInterstitialAd(context, it) },
            "App Open" to { CrackleAppOpenAd(context, it) })
        // A unit id that is not digits: the Mintegral SDK finds no ad for it.
        formats.forEach { backend.unit(it.first, "app_5_${it.first.replace(" ", "")}_nofill", ssps = listOf("12"), mintegralUnit = "100~nofill") }
        // The no-fill units are fetched before any of them is loaded.
        runBlocking { ConfigStore(context).fetchAndSaveApi("1.2.4") }
        for ((format, ad) in formats) {
            when (val adObject = ad("app_5_${format.replace(" ", "")}_nofill")) {
                is CrackleInterstitialAd -> adObject.run { setListener(listener("$format no fill")); sendBidPrice(0.5); loadAd() }
                is CrackleRewardedAd -> adObject.run { setListener(listener("$format no fill")); sendBidPrice(0.5); loadAd() }
                is CrackleRewardedInterstitialAd -> adObject.run { setListener(listener("$format no fill")); sendBidPrice(0.5); loadAd() }
                is CrackleAppOpenAd -> adObject.run { setListener(listener("$format no fill")); sendBidPrice(0.5); loadAd() }
            }
            // For every format, a no fill is expected to reach the listener as failure code 204.
            waitFor("$format no fill failed to load: 204")
        }
    }

    @Test
    fun `a banner and a mediation banner no network fills, one network at a time, end in onAdFailedToLoad`() {
        // SSP "12" is the only network for this unit, so that network's no fill ends the whole
        // load.
        backend.unit("Banner", "app_5_Banner_nofill", ssps = listOf("12"), mintegralUnit = "100~nofill")
        runBlocking { ConfigStore(context).fetchAndSaveApi("1.2.4") }
        val activity = RtbHost.activity()
        val banner = loadBanner(activity, "app_5_Banner_nofill", "no fill banner")
        waitFor("no fill banner failed to load: 204")
        banner.destroy()
        val mediation = CrackleMediationAdView(activity).apply {
            setAdUnit("app_5_Banner_nofill"); setAdSizes(AdSize.BANNER); setListener(viewListener("no fill mediation banner")); sendBidPrice(0.5)
        }
        mediation.loadAd()
        // The mediation view gets the same unit and is expected to fail with the same 204 code as
        // the plain banner.
        waitFor("no fill mediation banner failed to load: 204")
        mediation.destroy()
    }

    @Test
    fun `a banner the Ad Manager adapters cannot fill ends in onAdFailedToLoad though its unit has an interstitial add-on`() {
        // Needed so the loop's unit for "18" has an adapter.
        AdCache.sspsByName["18"] = ZZS18.instance
        val activity = RtbHost.activity()
        // Each SSP gets its own unit and config fetch, so each failure comes from one adapter
        // alone.
        for (ssp in listOf("3", "17", "18")) {
            // The interstitial add-on is not loaded for a banner; aq 0 arms no core timeout.
            backend.unit("Banner", "app_5_Banner_gma${ssp}nofill", gmaUnit = "nofill", ssps = listOf(ssp)).apply { u = true; aq = 0L }
            runBlocking { ConfigStore(context).fetchAndSaveApi("1.2.4") }
            val banner = loadBanner(activity, "app_5_Banner_gma${ssp}nofill", "gma $ssp no fill")
            // Only the prefix is given, so the failure code is left open here.
            waitFor("gma $ssp no fill failed to load")
            banner.destroy()
        }
        AdCache.sspsByName.remove("18")
    }

    @Test
    fun `a floor the app set ends a load with the same bid as no fill, and a lost ad goes back to the cache`() {
        val floored = CrackleInterstitialAd(context, RtbHost.INTERSTITIAL)
        floored.setListener(listener("floored"))
        // The app sets a floor of 0.7.
        floored.sfp(0.7)
        // The mediation asks again at the floor it was told: the SDK does not bid.
        floored.sendBidPrice(0.7)
        floored.loadAd()
        // A load at the floor ends as a no fill, with code 204.
        waitFor("floored failed to load: 204")

        val lost = CrackleInterstitialAd(context, RtbHost.INTERSTITIAL)
        lost.setListener(listener("lost"))
        lost.sendBidPrice(0.5)
        lost.loadAd()
        waitFor("lost loaded")
        // Snapshot of the cache, used below to undo what the loss notice adds.
        val before = AdCache.cachedAds.toList()
        val cached = AdCache.cachedAds.size
        // A loss for a loaded ad puts that ad into AdCache.cachedAds, so the size grows by one.
        lost.sendLossNotice(BidLossReason.LostToHigherBid, 2.0)
        assertEquals(cached + 1, AdCache.cachedAds.size)
        // The cache is left as this test found it: a later test's load must not be served the lost ad.
        AdCache.cachedAds.retainAll(before)
    }

    @Test
    fun `a floor of six cents the app set also ends a load with the same bid as no fill`() {
        val floored = CrackleInterstitialAd(context, RtbHost.INTERSTITIAL)
        floored.setListener(listener("cent floored"))
        // The floor is six cents, and the comment below gives the arithmetic this case covers.
        floored.sfp(0.06)
        // 0.06 + 0.01 - 0.01 is 0.05999999999999999 in binary.
        floored.sendBidPrice(0.06)
        floored.loadAd()
        // The expected end is the same 204 as the 0.7 floor.
        waitFor("cent floored failed to load: 204")
    }

    @Test
    fun `revenue is counted and past days' stats are sent to the backend`() {
        // One show yields the revenue counted below.
        loadAndShow("paid", RtbHost.INTERSTITIAL) { CrackleInterstitialAd(context, it) }
        waitUntil("revenue") {
            AdStatsTracker.data.payload.items.any { day -> day.payload.items.any { it.adUnitId == RtbHost.INTERSTITIAL && it.revenueCount > 0 } }
        }
        // Adds an Envelope for a past day that holds one unit entry named app_old_unit, so its
        // name shows up in the upload body.
        AdStatsTracker.data.payload.add(Envelope("01-01-2000", AdUnitCollection(CopyOnWriteArrayList(listOf(AdUnitStats(a = "app_old_unit"))))))
        // Zero marks no earlier sync, so this run is expected to send.
        AdStatsTracker.data.lastSyncTime = 0
        runBlocking { AdUnitDataSyncer(context, ConfigStore(context)).run(this) }
        // Both the path and the body are checked, so the old day's unit must be in the request
        // sent.
        assertTrue(backend.requests.any { it.first.endsWith("/saveSDKAdUnitData") && it.second.contains("app_old_unit") })
    }

    @Test
    fun `a unit capped at one impression an hour refuses a second load`() {
        // Per the backend's unit helper, this unit allows one impression every 3600 s, and this
        // show uses it up.
        loadAndShow("capped", RtbHost.CAPPED_INTERSTITIAL) { CrackleInterstitialAd(context, it) }
        val again = CrackleInterstitialAd(context, RtbHost.CAPPED_INTERSTITIAL)
        again.setListener(listener("capped again"))
        again.sendBidPrice(0.5)
        again.loadAd()
        // 429 is the code the listener logs for a capped load.
        waitFor("capped again failed to load: 429")
    }

    @Test
    fun `a cached ad past its expiry is never served`() {
        val unit = AdCache.findAdUnitInfo(AdFormat.I, RtbHost.INTERSTITIAL)
        // The expiry time is 1 ms in the past, so the ad has already expired when it is searched.
        val expired = CachedAd("3", unit, Any(), System.currentTimeMillis() - 1, CrackleAd(9.0, 0, 0), null, "old", AdFormat.I)
        // Inserted at index 0, so the ad is the first entry that findCachedAds meets.
        AdCache.cachedAds.add(0, expired)
        var served: CachedAd? = null
        FullScreenAdCache.findCachedAds(unit, 0.0) { _, best -> served = best }
        // Removed before the assert, so a failure does not leave the expired ad in the shared
        // cache.
        AdCache.cachedAds.remove(expired)
        // Identity comparison: null or any other cached ad passes.
        assertTrue(served !== expired)
    }

    @Test
    fun `frequency caps count only impressions inside the window, and an SSP capped at zero never loads`() {
        // The unit allows one impression per 60 s. SSP "3" may load 0 times and SSP "13" may load
        // 2 times per 60 s.
        val unit = AdUnitInfo(a = "Interstitial", b = "app_rule_capped", l = 1, s = 60,
            q = AdUnitCollection(CopyOnWriteArrayList(listOf(SspConfig(a = "3", g = 0, h = 60), SspConfig(a = "13", g = 2, h = 60)))))
        var loads = 0
        // The last lambda counts only the checks that let a load go ahead, and the listener logs a
        // refusal.
        val check = { FrequencyCapper.checkFrequencyCap(unit, null, listener("rule capped"), true, AtomicBoolean(true), {}, { loads++ }) }
        check()
        FrequencyCapper.recordImpression(1, unit.adUnitId)
        // After one recorded impression, the cap of one refuses this check, so loads stays at 1.
        check()
        assertEquals(1, loads)
        waitFor("rule capped failed to load: 429")
        // The impression leaves the 60 s window.
        FrequencyCapper.store.frequencyData.records.first { it.adUnitId == unit.adUnitId }.timestamps.queue
            .apply { clear(); add(System.currentTimeMillis() - 61_000) }
        // With the only timestamp 61 s old, the 60 s window is empty again, so loads reaches 2.
        check()
        assertEquals(2, loads)

        // A cap of zero means SSP "3" is capped before any load.
        assertTrue(FreqCapHelper.isFrequencyCapped("3", unit))
        // Two loads reach SSP "13"'s limit of 2.
        repeat(2) { FreqCapHelper.recordLoad("13", unit) }
        assertTrue(FreqCapHelper.isFrequencyCapped("13", unit))
        // The unit has no rule for "10", so it is not capped.
        assertFalse(FreqCapHelper.isFrequencyCapped("10", unit))
    }

    @Test
    fun `win and loss notices are counted for the unit, a loss with the winner's price`() {
        // A lambda, so each call reads the current stats entry for the unit.
        val unitStats = { AdCache.statsStore.bidderStats.items.firstOrNull { it.unitId == RtbHost.INTERSTITIAL } }
        // The counts are read as baselines first, since earlier tests may already have bid on this
        // unit.
        val wins = unitStats()?.winCount ?: 0L
        CrackleInterstitialAd(context, RtbHost.INTERSTITIAL).apply { sendBidPrice(0.5); sendWinNotice() }
        assertEquals(wins + 1, unitStats()!!.winCount)
        val losses = unitStats()!!.lossCount
        // The loss is sent on a fresh ad that never had a bid price set.
        CrackleInterstitialAd(context, RtbHost.INTERSTITIAL).sendLossNotice(1.5)
        assertEquals(losses + 1, unitStats()!!.lossCount)
        // A delta of 0.0 requires the winner's price to be stored exactly.
        assertEquals(1.5, unitStats()!!.lastLossPrice, 0.0)
    }

    @Test
    fun `a config fetch the backend fails keeps the config in use`() {
        // The reference is kept so assertSame can check that the same object is still in use, not
        // just an equal one.
        val inUse = AdCache.config
        backend.configDown = true
        // finally turns the config endpoint back on even if the fetch throws, so later fetches get
        // answers.
        try {
            runBlocking { ConfigStore(context).fetchAndSaveApi("1.2.4") }
        } finally {
            backend.configDown = false
        }
        assertSame(inUse, AdCache.config)
    }

    @Test
    fun `errors are reported to the fail-log backend`() {
        ErrorReporter.reportError("boom", "TEST_FAILURE")
        // Reports go out only when uploadFailLogs runs.
        runBlocking { FailLogUploader.uploadFailLogs() }
        assertTrue(backend.requests.any { it.first == "/logger/v1/saveAdFailLog" && it.second.contains("TEST_FAILURE") })
    }

    @Test
    fun `a house ad fills the banner of a house-ad unit`() {
        val activity = RtbHost.activity()
        // No bid price is sent here, unlike the other banner loads.
        val banner = CrackleAdView(activity).apply {
            setAdUnit(RtbHost.HOUSE_AD_BANNER); setAdSizes(AdSize.BANNER); setListener(viewListener("house ad"))
        }
        activity.setContentView(FrameLayout(activity).apply { addView(banner) })
        banner.loadAd()
        waitFor("house ad loaded")
        // The image sits two levels down: banner, then its first child ViewGroup, then that
        // group's first child.
        waitUntil("house ad image") { ((banner.getChildAt(0) as? ViewGroup)?.getChildAt(0)) is ImageView }
        banner.destroy()
    }
}
