package com.draratix.android.sdk.activity

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.activity.ComponentActivity
import app.activity.jobs.FullScreenSharedConnector
import app.activity.jobs.ViewControllerHolder
import app.browser.ActivityController
import app.browser.OverlayAdapter
import app.measurement.MeasurementCoroutineScope
import app.network.ConnectivityChangeMonitor
import app.network.ConnectivityListener
import app.presentation.actions.AdSession
import app.presentation.actions.CustomCloseToggle
import app.presentation.actions.OrientationApplier
import app.presentation.ui.DialogManager
import app.webview.WebViewHost
import com.draratix.android.R
import com.draratix.android.sdk.powersavemode.PowerSaveModeListener

/**
 * Runs one full-screen ad in its [activity]: the ad page in [webViewHost] bound to the ad's view model,
 * [sharedConnector] to tell the view model what happens, [activityController] to leave the app or open the
 * in-app browser, [dialogManager] for the script's dialogs. The view model drives it through a [ViewControllerHolder].
 */
open class DraraTixBaseViewController(val activity: ComponentActivity, session: AdSession) : ConnectivityListener {

    private val params = session.params
    private val module = params.applicationModule
    private val connectivity = ConnectivityChangeMonitor(activity)

    val powerSaveModeListener: PowerSaveModeListener get() = module.powerSaveModeListener
    val measurement: MeasurementCoroutineScope? get() = module.presenter
    val activityController: ActivityController = OverlayAdapter(activity, true)
    val sharedConnector: FullScreenSharedConnector = params.fullScreenSharedConnector
    val dialogManager = DialogManager(module.jsEngine)
    val webViewHost: WebViewHost = module.webViewFactory.createWebViewHost(params.ad.viewModelIdentifier)

    fun rootLayout(): RelativeLayout = activity.requireViewById(R.id.draratix_root)

    fun onCreate() {
        activity.setContentView(R.layout.draratix_offer_viewer)
        (webViewHost.parent as? ViewGroup)?.removeView(webViewHost)
        webViewHost.containingActivity = activity
        rootLayout().addView(webViewHost, 0, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
        OrientationApplier(params.ad.orientation, this, true).apply()
        connectivity.addListener(this)
        params.eventPublisher.addNativeObject(ViewControllerHolder(this, module.scope))
    }

    fun onDestroy() {
        connectivity.removeListener(this)
        params.activityResultListener.onResult(true)
        webViewHost.destroy()
        params.eventPublisher.destroy()
    }

    override fun onConnectionAvailable() = sharedConnector.onNetworkAvailable()

    fun applyId(id: Int) {
        webViewHost.id = id
    }

    /** Back to the screen's first state: no dialog scripts, no custom close, banner hidden, touch on. */
    fun resetState() {
        dialogManager.buttonScripts.clear()
        CustomCloseToggle(false, this).toggle()
        setBannerVisible(false)
        setInteractive(true)
    }

    fun setAudioEnabled(enabled: Boolean) {
        webViewHost.evaluateJavascript("document.querySelectorAll('audio,video').forEach(function(e){e.muted=${!enabled};});")
    }

    fun setBannerVisible(visible: Boolean) {
        activity.requireViewById<View>(R.id.draratix_banner).visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setInteractive(enabled: Boolean) {
        webViewHost.webView.setOnTouchListener(if (enabled) null else View.OnTouchListener { _, _ -> true })
    }

    companion object {
        /** Shows a plain dialog: [title], [message] and one [button] that closes it. */
        fun showDialog(controller: DraraTixBaseViewController, title: String, message: String, button: String) {
            if (controller.activity.isFinishing) return
            AlertDialog.Builder(controller.activity).setTitle(title).setMessage(message)
                .setPositiveButton(button) { dialog, _ -> dialog.dismiss() }.show()
        }
    }
}
