/*
 * Shows the no-offers screen for a pending presentation. onCreate claims the PresentationScope
 * that the presenter factory stored under the intent's view-model identifier and shows its
 * message, if it has one. The back gesture and the close button both go through one
 * NoOffersBackPressHandler.
 */
package com.draratix.android.sdk.activity

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import app.presentation.actions.NoOffersBackPressHandler
import app.presentation.actions.PresentationScope
import app.presenter.ViewPresenterFactory
import app.scripts.SdkSingleton
import com.draratix.android.R

/** Tells the user that no ad is there for now; back or the button closes it. */
class DraraTixNoOffersActivity : ComponentActivity() {
    var presentationScope: PresentationScope? = null
    var backPressed: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val factory = SdkSingleton.controller?.module?.presenterFactory as? ViewPresenterFactory
        // The entry is removed from pending, so it is claimed once. If it is missing or not a
        // PresentationScope, the scope stays null and the layout's own message is shown.
        presentationScope = factory?.pending?.remove(intent.getStringExtra(ViewPresenterFactory.VIEW_MODEL_IDENTIFIER)) as? PresentationScope
        setContentView(R.layout.draratix_no_offers)
        presentationScope?.uiComponents?.message?.let { requireViewById<TextView>(R.id.draratix_no_offers_message).text = it }
        val handler = NoOffersBackPressHandler(this)
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = handler(this)
        }
        onBackPressedDispatcher.addCallback(this, callback)
        // The button passes the registered back callback, so the handler gets the same callback
        // whichever way the user closes.
        requireViewById<Button>(R.id.draratix_no_offers_close).setOnClickListener { handler(callback) }
    }
}
