/*
 * Hosts a full-screen ad. onCreate claims the AdSession that the presenter factory stored under
 * the intent's view-model identifier and builds a DraraTixBaseViewController around it, which sets
 * up the ad page. Without a session the activity finishes at once. Resume and permission callbacks
 * are forwarded to that controller, and onDestroy tears it down before the activity itself goes.
 */
package com.draratix.android.sdk.activity

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import app.presentation.actions.AdSession
import app.presentation.actions.OfferViewerBackPressHandler
import app.presenter.ViewPresenterFactory
import app.scripts.SdkSingleton
import org.json.JSONArray
import org.json.JSONObject

/** Shows a full-screen ad that the core script presented; [viewController] runs it. */
class DraraTixOfferViewerActivity : ComponentActivity() {
    var viewController: DraraTixBaseViewController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val factory = SdkSingleton.controller?.module?.presenterFactory as? ViewPresenterFactory
        // Removing the entry means a second launch with the same identifier finds nothing and
        // finishes.
        val session = factory?.pending?.remove(intent.getStringExtra(ViewPresenterFactory.VIEW_MODEL_IDENTIFIER)) as? AdSession
        if (session == null) {
            finish()
            return
        }
        viewController = DraraTixBaseViewController(this, session).also { it.onCreate() }
        val handler = OfferViewerBackPressHandler(this)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = handler(this)
        })
    }

    override fun onResume() {
        super.onResume()
        viewController?.activityController?.resetPresented()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val results = JSONArray()
        // Each permission is paired with its result by index, and a missing result counts as not
        // granted. For example, [CAMERA] with an empty results array gives granted=false.
        permissions.forEachIndexed { i, permission ->
            results.put(JSONObject().put("permission", permission).put("granted", grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED))
        }
        viewController?.sharedConnector?.onPermissionResults(results.toString(), requestCode)
    }

    override fun onDestroy() {
        viewController?.onDestroy()
        viewController = null
        super.onDestroy()
    }
}
