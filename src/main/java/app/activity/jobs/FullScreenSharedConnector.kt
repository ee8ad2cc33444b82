/*
 * Turns actions on the full-screen ad screen into named events on the view model's EventPublisher.
 * Each method publishes one fixed event name, and all but the permission result send null data.
 */
package app.activity.jobs

import app.events.EventPublisher

/** Tells the full-screen ad's view model what the user and the device did. */
class FullScreenSharedConnector(private val eventPublisher: EventPublisher) {
    fun close() = eventPublisher.publish("onClose", null)

    fun refresh() = eventPublisher.publish("onRefresh", null)

    fun onBackPressed() = eventPublisher.publish("onBackButtonPressed", null)

    fun onDialogOkPressed() = eventPublisher.publish("onDialogOkPressed", null)

    fun onPlatformBrowserShown() = eventPublisher.publish("onPlatformBrowserShown", null)

    fun onNetworkAvailable() = eventPublisher.publish("onNetworkAvailable", null)

    fun onNetworkLost() = eventPublisher.publish("onNetworkLost", null)

    /**
     * The raw results string and the request code go out together as one map, under "permissions"
     * and "requestCode".
     */
    fun onPermissionResults(results: String, requestCode: Int) =
        eventPublisher.publish("permissionResponse", mapOf("permissions" to results, "requestCode" to requestCode))
}
