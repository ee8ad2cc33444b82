/*
 * Turns each SharedInterface call into a named event on the EventPublisher, with either a null
 * payload or a small map, and delegates the URL, native-object and teardown calls to the publisher
 * directly. Several members are aliases: notifyReady, cleanup and onPermissionResults reuse other
 * methods, so their events carry the same names. Lifecycle methods publish plain events with no
 * payload.
 */
package app.browser

import app.events.EventPublisher
import imagecache.PermissionResult
import com.draratix.android.sdk.utility.DraraTixLog
import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Publishes browser events through the [EventPublisher].
 */
class BrowserSharedConnector(private val eventPublisher: EventPublisher) : SharedInterface {

    override fun getCurrentUrl(): String {
        return eventPublisher.getCurrentUrl()
    }

    override fun notifyBackPressed() {
        eventPublisher.publish("onBackButtonPressed", null)
    }

    /**
     * Each PermissionResult becomes a JSONObject with "permission" and "granted" keys; two results
     * publish a list of two objects beside permissionId. An empty list publishes an empty list.
     */
    override fun sendPermissionResponse(permissionResults: ArrayList<PermissionResult>, permissionId: Int) {
        DraraTixLog.d("BrowserSharedConnector", "permissionResponse - $permissionId")

        val results = permissionResults
            .map { JSONObject().put("permission", it.permission).put("granted", it.granted) }

        eventPublisher.publish(
            "permissionResponse",
            mapOf("permissions" to results, "permissionId" to permissionId)
        )
    }

    /**
     * The argument is cast to CoroutineScope, so any other type throws ClassCastException before
     * reaching the publisher.
     */
    override fun sendNativeObject(nativeObject: Any) {
        eventPublisher.addNativeObject(nativeObject as CoroutineScope)
    }

    override fun handleBrowserUrl(url: String) {
        eventPublisher.publish("handleBrowserUrl", mapOf("url" to url))
    }

    override fun notifyClose() {
        eventPublisher.publish("onClose", null)
    }

    override fun destroy() {
        eventPublisher.destroy()
    }

    /**
     * A null url is sent as an empty string, so the "url" key is always present.
     */
    override fun imageCaptured(url: String?) {
        eventPublisher.publish("imageCaptured", mapOf("url" to (url ?: "")))
    }

    override fun notifyBrowserReady() {
        eventPublisher.publish("onBrowserReady", null)
    }

    override fun notifySharePressed() {
        eventPublisher.publish("onSharePressed", null)
    }

    override fun notifyNavigateBack() {
        eventPublisher.publish("onNavigateBackPressed", null)
    }

    override fun notifyNavigateForward() {
        eventPublisher.publish("onNavigateForwardPressed", null)
    }

    override fun addNativeObject(nativeObject: Any) {
        eventPublisher.addNativeObject(nativeObject)
    }

    /**
     * Publishes "onBrowserReady", the same event as notifyBrowserReady.
     */
    override fun notifyReady() = notifyBrowserReady()

    /** [permissionResults] are the permissions granted. */
    override fun onPermissionResults(permissionResults: ArrayList<String>, requestCode: Int) =
        sendPermissionResponse(ArrayList(permissionResults.map { PermissionResult(true, it) }), requestCode)

    /** The view model that the browser screen shows. */
    override fun getBaseAdId(): String = eventPublisher.viewModelIdentifier

    /**
     * Publishes "onClose", exactly as notifyClose does.
     */
    override fun cleanup() = notifyClose()

    /**
     * Lifecycle hooks from here down each publish one event with a null payload.
     */
    override fun prepare() = eventPublisher.publish("onBrowserPrepare", null)

    override fun onStart() = eventPublisher.publish("onStart", null)

    override fun onResume() = eventPublisher.publish("onResume", null)

    override fun onStop() = eventPublisher.publish("onStop", null)
}
