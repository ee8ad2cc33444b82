/*
 * Runs one full rewarded-ad session as a publisher app would and prints each SDK callback as it
 * arrives. One listener object feeds log, which both prints and appends to events; each step after
 * a call waits on events for the callback it expects, so the order is initialize, load, show, the
 * page's bridge calls, the browser round trip, reward and close.
 */
package com.draratix.android.sdk.core

import android.widget.Button
import app.jsbridge.AdJsInterface
import app.jsbridge.BrowserJsInterface
import com.draratix.android.R
import com.draratix.android.sdk.activity.DraraTixOfferViewerActivity
import com.draratix.android.sdk.overlay.DraraTixBrowserActivity
import com.draratix.android.sdk.placement.Placement
import com.draratix.android.sdk.placement.RewardedPlacementListener
import com.draratix.android.sdk.utility.DraraTixProperties
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The web-view ad SDK's start: a publisher app's part. Initializes the SDK against a stand-in ad
 * service, lists the placements, loads and shows the rewarded one full screen, plays the ad page's
 * bridge calls (page ready, a click to the in-app browser, completion and payout, close) and prints
 * every callback. Run alone: mvn -q test -Dtest=DraraTixExample
 */
@RunWith(RobolectricTestRunner::class)
class DraraTixExample {
    /**
     * Matched by prefix in the waits below, so only the callback name at the start of each line
     * matters.
     */
    private val events = mutableListOf<String>()

    private fun log(event: String) {
        println("DraraTix -> $event")
        events.add(event)
    }

    private val listener = object : RewardedPlacementListener {
        override fun onAdAvailable(placement: Placement) = log("onAdAvailable ${placement.name}")
        override fun onAdNotAvailable(placement: Placement) = log("onAdNotAvailable ${placement.name}")
        override fun onAdStarted(placement: Placement) = log("onAdStarted ${placement.name}")
        override fun onAdClosed(placement: Placement, finished: Boolean) = log("onAdClosed ${placement.name} finished=$finished")
        override fun onAdDisplayError(placement: Placement, error: String) = log("onAdDisplayError ${placement.name}: $error")
        override fun onAdRewarded(placement: Placement, rewardText: String, rewardQuantity: Int) =
            log("onAdRewarded ${placement.name}: $rewardQuantity $rewardText")
    }

    @Test
    fun run() {
        AdServiceStandIn().use { service ->
            DraraTixProperties.baseUrl = service.url
            AndroidHost.installWebView()

            DraraTix.initialize(AndroidHost.app, "distributor-1", object : DraraTixIf.DraraTixInitializationListener {
                override fun onInitialized(result: InitResult) = log("onInitialized $result")
            })
            AndroidHost.waitFor { events.any { it.startsWith("onInitialized") } }
            // Placements and the session token are read after onInitialized is logged, so they
            // reflect the finished initialization.
            log("placements ${DraraTix.getPlacements().map { "${it.name}:${it.type}" }}")
            log("session token ${DraraTix.sessionToken()}")

            val rewarded = DraraTix.getPlacement("rewarded")
            // The listener is set before loadAd so onAdAvailable cannot arrive unheard.
            rewarded.placementListener = listener
            rewarded.loadAd()
            AndroidHost.waitFor { events.any { it.startsWith("onAdAvailable") } }
            rewarded.showAd()

            val offer = AndroidHost.launch(DraraTixOfferViewerActivity::class.java)
            val page = AndroidHost.jsInterface<AdJsInterface>(offer.get(), "AndroidOfferViewerJavascriptInterface")
            // Tells the SDK the ad page finished loading, as the page's own script would.
            page.pageReady()
            AndroidHost.jsInterface<BrowserJsInterface>(offer.get(), "mraidJSInterface").open("${service.url}/landing")
            val browser = AndroidHost.launch(DraraTixBrowserActivity::class.java)
            AndroidHost.waitFor { shadowOf(AndroidHost.webView(browser.get())).lastLoadedUrl != null }
            log("in-app browser shows ${shadowOf(AndroidHost.webView(browser.get())).lastLoadedUrl}")
            browser.get().requireViewById<Button>(R.id.draratix_browser_close).performClick()
            AndroidHost.waitFor { browser.get().isFinishing }
            // The browser is taken through pause, stop and destroy, as the system would after it
            // finishes, before the ad page's completion calls run.
            browser.pause().stop().destroy()

            // Completion and payout are both reported, and the reward callback is awaited before
            // closeAd, so the close comes after the payout.
            page.adDidComplete()
            page.payoutComplete()
            AndroidHost.waitFor { events.any { it.startsWith("onAdRewarded") } }
            page.closeAd()
            AndroidHost.waitFor { offer.get().isFinishing }
            // onAdClosed is awaited only after the viewer is destroyed, the same order
            // FullscreenAdTest uses.
            offer.pause().stop().destroy()
            AndroidHost.waitFor { events.any { it.startsWith("onAdClosed") } }
        }
    }
}
