/*
 * Runs the core script's requests to the full-screen ad screen as coroutines in the supplied
 * scope, and holds the controller only weakly. Methods built on onMain switch to the main
 * dispatcher, and they do nothing once the controller is gone. The other methods launch extension
 * functions, some on the scope's own dispatcher and some explicitly on Main. Nothing waits for
 * these coroutines, so each public method returns before its work has run.
 */
package app.activity.jobs

import app.presentation.actions.ControllerRefresher
import app.presentation.actions.CustomCloseToggle
import app.presentation.actions.PermissionRequester
import app.presentation.actions.PowerStateReporter
import app.presentation.actions.ShareSheetOpener
import app.presentation.actions.StartOmSessionCoroutine
import com.draratix.android.sdk.activity.DraraTixBaseViewController
import com.draratix.android.sdk.annotation.RetainMethodSignature
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The full-screen view controller as its view model sees it: what the core script asks of the ad
 * screen runs on the main thread, and is dropped once the screen is gone.
 */
class ViewControllerHolder(controller: DraraTixBaseViewController, scope: CoroutineScope) : CoroutineScope by scope {
    /**
     * The reference is weak, so a pending coroutine does not keep a finished screen's controller
     * reachable. Every use must handle get() returning null.
     */
    val controller = WeakReference(controller)

    private fun onMain(block: suspend (DraraTixBaseViewController) -> Unit) {
        // The reference is read only when the coroutine runs on Main. If the screen is closed
        // between the call and the dispatch, the block is skipped without any notice.
        launch(Dispatchers.Main) { controller.get()?.let { block(it) } }
    }

    @RetainMethodSignature
    fun setOrientationProperties(orientation: String, allowOrientationChange: Boolean) {
        // Unlike the onMain methods, this launch uses the scope's own dispatcher rather than Main.
        launch { applyOrientation(orientation, allowOrientationChange) }
    }

    @RetainMethodSignature
    fun showDialog(jsonString: String) {
        launch { presentDialog(jsonString) }
    }

    @RetainMethodSignature
    fun showOkDialog(text: String) {
        launch { showMessageDialog(text) }
    }

    @RetainMethodSignature
    fun toast(messageId: Int) {
        launch { showToast(messageId) }
    }

    @RetainMethodSignature
    fun showAlert(title: String, message: String, button: String) {
        // Main is chosen here because showAlertDialog does not switch threads itself.
        launch(Dispatchers.Main) { showAlertDialog(title, message, button) }
    }

    @RetainMethodSignature
    fun openInAppBrowser(viewModelIdentifier: String) {
        launch { openBrowser(viewModelIdentifier) }
    }

    @RetainMethodSignature
    fun openExternalBrowser(url: String) {
        launch { openPlatformBrowser(url) }
    }

    @RetainMethodSignature
    fun audioEnabled(enabled: Boolean) {
        launch(Dispatchers.Main) { setAudioEnabled(enabled) }
    }

    @RetainMethodSignature
    fun bannerVisible(visible: Boolean) {
        launch(Dispatchers.Main) { setBannerVisible(visible) }
    }

    @RetainMethodSignature
    fun interactive(enabled: Boolean) {
        launch(Dispatchers.Main) { setInteractive(enabled) }
    }

    @RetainMethodSignature
    fun reset() {
        launch(Dispatchers.Main) { resetController() }
    }

    @RetainMethodSignature
    fun viewId(id: Int) {
        launch(Dispatchers.Main) { applyId(id) }
    }

    @RetainMethodSignature
    fun closeAd() = onMain { it.activity.finish() }

    @RetainMethodSignature
    fun loadUrl(url: String) = onMain { it.webViewHost.loadUrl(url, null) }

    @RetainMethodSignature
    fun requestPermissions(permissionsJson: String, requestCode: Int) = onMain {
        PermissionRequester(permissionsJson, it, requestCode).request()
    }

    @RetainMethodSignature
    fun share(text: String) = onMain { ShareSheetOpener(it, text).open() }

    @RetainMethodSignature
    fun reportPowerState() = onMain { PowerStateReporter(it).report() }

    @RetainMethodSignature
    fun useCustomClose(show: Boolean) = onMain { CustomCloseToggle(show, it).toggle() }

    @RetainMethodSignature
    fun startOMSession(sessionData: String) = onMain { StartOmSessionCoroutine(it, sessionData).run() }

    /**
     * Finishes the measurement session's ad session and then clears it, so a second call finds no
     * session and does nothing. With no measurement present, the whole block is skipped.
     */
    @RetainMethodSignature
    fun endOMSession() = onMain { it.measurement?.apply { session?.adSession?.finish(); session = null } }

    @RetainMethodSignature
    fun createCalendarEvent(data: String) = onMain { it.activityController.createCalendarEvent(data) }

    @RetainMethodSignature
    fun storePicture(url: String) = onMain { it.activityController.processUrl(url) }

    @RetainMethodSignature
    fun refresh() = onMain { ControllerRefresher(it).refresh() }
}
