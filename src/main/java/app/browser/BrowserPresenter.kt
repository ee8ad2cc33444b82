/*
 * Connects a browser activity to the script side by forwarding lifecycle and shared-interface
 * calls to delegates that all publish through one event publisher. Construction registers a
 * controller with that publisher, adds a weak reference of itself to the SDK's managed components,
 * then resets the activity's views. The busy flag holds back onStart, onResume and onStop until an
 * updater clears it. Closing cleans up the shared side, notifies the banner and activity
 * controllers, then launches a job that finishes the activity. Finishing detaches the activity's
 * callbacks before releasing all held references.
 */
package app.browser

import android.content.Context
import app.scripts.ControllerListener
import app.scripts.SdkSingleton
import app.jsengine.JsEngine
import app.events.EventPublisher
import app.viewmodel.ViewModelRemoveCommand
import app.viewmodel.ViewModelListener
import app.lifecycle.LifeCycleHandler
import app.lifecycle.LifeCycleInterface
import com.draratix.android.sdk.overlay.DraraTixBrowserActivity
import java.lang.ref.WeakReference
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Defaults are evaluated in order, so unless overridden the lifecycle handler and the shared
 * connector both use the same remove-command publisher built from jsEngine and
 * viewModelIdentifier.
 */
class BrowserPresenter(
    activity: DraraTixBrowserActivity? = null,
    viewModelIdentifier: String,
    jsEngine: JsEngine,
    val coroutineScope: CoroutineScope,
    eventPublisher: EventPublisher =
        ViewModelRemoveCommand(jsEngine, viewModelIdentifier, "ViewModelController.removeViewModel"),
    private val lifeCycleHandler: LifeCycleInterface = LifeCycleHandler(eventPublisher, coroutineScope),
    val sharedInterface: SharedInterface = BrowserSharedConnector(eventPublisher)
) : CoroutineScope by coroutineScope, LifeCycleInterface by lifeCycleHandler,
    SharedInterface by sharedInterface, ControllerListener, ViewModelListener {
    var activity: DraraTixBrowserActivity? = activity
    var context: Context? = null
    var busy: Boolean = false
    var adapterListener: AdapterListener? = null

    init {
        // The presenter itself is passed for both controller arguments, so script calls can reach
        // it through the publisher.
        eventPublisher.addNativeObject(BrowserController(this, this))
        // A weak reference keeps the SDK's list from holding the presenter alive; nothing is added
        // when the controller or its list is null.
        SdkSingleton.controller?.managedComponents?.add(WeakReference(this))
    }

    override val coroutineContext: CoroutineContext
        get() = coroutineScope.coroutineContext

    override fun addNativeObject(nativeObject: Any) {
        sharedInterface.addNativeObject(nativeObject)
    }

    override fun notifyReady() {
        sharedInterface.notifyReady()
    }
    override fun onPermissionResults(permissionResults: ArrayList<String>, requestCode: Int) {
        sharedInterface.onPermissionResults(permissionResults, requestCode)
    }
    
    override fun getBaseAdId(): String = sharedInterface.getBaseAdId()
    override fun imageCaptured(url: String?) = sharedInterface.imageCaptured(url)

    /**
     * Unlike the other overrides, events go to the lifecycle handler rather than the shared
     * connector.
     */
    override fun dispatchEvent(event: String) {
        lifeCycleHandler.dispatchEvent(event)
    }

    override fun dispatchMessage(message: String) { /* no-op */
    }

    override fun cleanup() {
        sharedInterface.cleanup()
    }

    override fun destroy() {
        sharedInterface.destroy()
    }

    /**
     * Beyond destroy, this drops the activity, adapter listener and context, so later activity?.
     * and context?. calls do nothing.
     */
    fun release() {
        sharedInterface.destroy()
        activity = null
        adapterListener = null
        context = null
    }

    override fun prepare() {
        sharedInterface.prepare()
    }

    /**
     * The host and back-press callback are cleared before finish, and release runs last because it
     * nulls the activity that finish needs.
     */
    override fun finishActivity() {
        activity?.let {
            it.webViewHost = null
            it.backPressedCallback = null
        }
        activity?.finish()
        release()
    }

    fun resetViews() {
        // With no activity, as when the adapter creates the presenter, none of these run; with an
        // activity, binding must already be set.
        activity?.let { it.binding!!.navigation.backButton.isEnabled = false }
        activity?.let { it.binding!!.navigation.forwardButton.isEnabled = false }
        activity?.let { it.binding!!.header.title.text = "" }
        activity?.let { it.binding!!.header.closeButton.isEnabled = true }
    }

    override fun onStart() {
        // busy, set by a back press, holds lifecycle forwarding until an updater clears it; only
        // onStart, onResume and onStop are gated.
        if (busy) return
        sharedInterface.onStart()
    }

    override fun onResume() {
        if (busy) return
        sharedInterface.onResume()
    }

    override fun onStop() {
        if (busy) return
        sharedInterface.onStop()
    }

    fun close() {
        sharedInterface.cleanup()
        adapterListener?.let {
            it.overlayAdapter.bannerListener?.notifyClosed()
            it.overlayAdapter.overlayPresented = false
        }
        activity?.activityController?.draraTixBrowserClosed()
        // The finish job runs in the presenter's own scope, after the banner and activity
        // controller have been told of the close.
        launch { FinishActivityJob(this@BrowserPresenter).invoke(this) }
    }

    /**
     * This block runs after the first init and all property initializers, so the views are reset
     * once the presenter is registered.
     */
    init {
        resetViews()
    }
}
