package com.draratix.android.sdk.core

import android.widget.Button
import android.widget.EditText
import app.jsbridge.AdJsInterface
import com.draratix.android.R
import com.draratix.android.sdk.activity.DraraTixNoOffersActivity
import com.draratix.android.sdk.activity.DraraTixOfferViewerActivity
import com.draratix.android.sdk.activity.DraraTixRequiredInformationActivity
import com.draratix.android.sdk.placement.PlacementType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

/** Placements, the full-screen ad with payout and completion, view-controller actions, forms, no offers. */
@RunWith(RobolectricTestRunner::class)
class FullscreenAdTest {
    /**
     * JUnit builds a new test instance per test, so every test starts with an empty event list.
     */
    private val listener = PlacementEvents()

    @Before
    fun webView() = AndroidHost.installWebView()

    @Test
    fun showsRewardedAdAndReportsPayoutAndCompletion() = AdServiceStandIn().use { service ->
        AndroidHost.initialize(service)
        listener.load("rewarded").showAd()
        val offer = AndroidHost.launch(DraraTixOfferViewerActivity::class.java)
        val page = AndroidHost.jsInterface<AdJsInterface>(offer.get(), "AndroidOfferViewerJavascriptInterface")

        page.payoutComplete()
        // The payout is posted off the main thread; the user closes the ad after it went out.
        AndroidHost.waitFor { service.body("/v1/payout") != null }
        page.closeAd()
        AndroidHost.waitFor { offer.get().isFinishing }
        offer.pause().stop().destroy()
        AndroidHost.waitFor { listener.has("closed") }

        // Exact order: the reward of 50 coins sits between started and the close, and closed true
        // marks a finished ad.
        assertEquals(listOf("available", "started", "rewarded 50 coins", "closed true"), listener.events)
        // The payout body names the placement by the service's id, not by its name.
        assertEquals("2", service.body("/v1/payout")!!.getString("placement_id"))
    }

    @Test
    fun unknownPlacementIsInvalidAndNeverAvailable() = AdServiceStandIn().use { service ->
        AndroidHost.initialize(service)
        val placement = listener.load("missing")

        assertEquals(PlacementType.INVALID, placement.type)
        assertEquals(listOf("notAvailable"), listener.events)
        // An invalid placement answers notAvailable without asking the service for an ad.
        assertTrue(service.requests.none { it.first == "/v1/ads" })
    }

    @Test
    fun withoutAnAdTheNoOffersScreenShowsAndBackClosesIt() = AdServiceStandIn().use { service ->
        service.fill = false
        AndroidHost.initialize(service)
        // showAd is still called after notAvailable; the SDK answers with the no-offers screen
        // rather than the viewer.
        listener.load("interstitial").showAd()
        val screen = AndroidHost.launch(DraraTixNoOffersActivity::class.java)

        screen.get().onBackPressedDispatcher.onBackPressed()
        AndroidHost.waitFor { listener.has("closed") }

        assertTrue(screen.get().isFinishing)
        // closed false: the user left without finishing an ad.
        assertEquals(listOf("notAvailable", "closed false"), listener.events)
    }

    @Test
    fun requiredInformationIsAskedBeforeTheAd() = AdServiceStandIn().use { service ->
        service.requiredInformation = listOf("age")
        AndroidHost.initialize(service)
        listener.load("rewarded").showAd()
        val form = AndroidHost.launch(DraraTixRequiredInformationActivity::class.java).get()

        form.requireViewById<EditText>(R.id.draratix_required_age).setText("30")
        form.requireViewById<Button>(R.id.draratix_required_submit).performClick()
        // Submitting the form must lead to the offer viewer; launch fails if any other activity
        // starts first.
        AndroidHost.launch(DraraTixOfferViewerActivity::class.java)

        // The typed value reaches the service as answers.age in the required-information request.
        assertEquals("30", service.body("/v1/required_information")!!.getJSONObject("answers").getString("age"))
    }

    @Test
    fun adPageDialogRunsTheChosenButtonsScript() = AdServiceStandIn().use { service ->
        AndroidHost.initialize(service)
        listener.load("rewarded").showAd()
        val offer = AndroidHost.launch(DraraTixOfferViewerActivity::class.java)
        val page = AndroidHost.jsInterface<AdJsInterface>(offer.get(), "AndroidOfferViewerJavascriptInterface")

        // One button only, which the dialog shows as its positive button; its script writes choice
        // into the page's local storage.
        page.presentDialog("""{"title":"Leave?","message":"Lose the reward?","buttons":[{"name":"Stay","script":"HYPRLocalStorage.setItem('choice','stay')"}]}""")
        AndroidHost.waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()

        val storage = AndroidHost.app.getSharedPreferences("draratix_local_storage", 0)
        // The script runs after the click returns, so the value is awaited before it is compared.
        AndroidHost.waitFor { storage.getString("choice", null) != null }
        assertEquals("stay", storage.getString("choice", null))
    }
}
