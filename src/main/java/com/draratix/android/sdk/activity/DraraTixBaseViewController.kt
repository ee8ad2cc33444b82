package com.draratix.android.sdk.activity

import android.app.Activity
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
 * Runs one full-screen ad in its activity [a]: the ad page in [r] bound to the ad's view model,
 * [m] to tell the view model what happens, [l] to leave the app or open the in-app browser, [q]
 * for the script's dialogs. The view model drives it through a [ViewControllerHolder].
 */
open class DraraTixBaseViewController(val a: ComponentActivity, session: AdSession) : ConnectivityListener {

    private val params = session.params
    private val module = params.applicationModule
    private val connectivity = ConnectivityChangeMonitor(a)

    val c: Activity get() = a
    val e: PowerSaveModeListener get() = module.powerSaveModeListener
    val f: MeasurementCoroutineScope? get() = module.presenter
    val l: ActivityController = OverlayAdapter(a, true)
    val m: FullScreenSharedConnector = params.fullScreenSharedConnector
    val q = DialogManager(module.jsEngine)
    val r: WebViewHost = module.webViewFactory.createWebViewHost(params.ad.viewModelIdentifier)

    fun B(): RelativeLayout = a.requireViewById(R.id.draratix_root)

    fun onCreate() {
        a.setContentView(R.layout.draratix_offer_viewer)
        (r.parent as? ViewGroup)?.removeView(r)
        r.containingActivity = a
        B().addView(r, 0, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
        OrientationApplier(params.ad.orientation, this, true).apply()
        connectivity.addListener(this)
        params.eventPublisher.addNativeObject(ViewControllerHolder(this, module.scope))
    }

    fun onDestroy() {
        connectivity.removeListener(this)
        params.activityResultListener.onResult(true)
        r.destroy()
        params.eventPublisher.destroy()
    }

    override fun onConnectionAvailable() = m.onNetworkAvailable()

    fun applyId(id: Int) {
        r.id = id
    }

    /** Back to the screen's first state: no dialog scripts, no custom close, banner hidden, touch on. */
    fun resetState() {
        q.buttonScripts.clear()
        CustomCloseToggle(false, this).toggle()
        setBannerVisible(false)
        setInteractive(true)
    }

    fun setAudioEnabled(enabled: Boolean) {
        r.evaluateJavascript("document.querySelectorAll('audio,video').forEach(function(e){e.muted=${!enabled};});")
    }

    fun setBannerVisible(visible: Boolean) {
        a.requireViewById<View>(R.id.draratix_banner).visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setInteractive(enabled: Boolean) {
        r.webView.setOnTouchListener(if (enabled) null else View.OnTouchListener { _, _ -> true })
    }

    companion object {
        /** Shows a plain dialog: [title], [message] and one [button] that closes it. */
        fun a(controller: DraraTixBaseViewController, title: String, message: String, button: String) {
            if (controller.a.isFinishing) return
            AlertDialog.Builder(controller.a).setTitle(title).setMessage(message)
                .setPositiveButton(button) { dialog, _ -> dialog.dismiss() }.show()
        }
    }
}
