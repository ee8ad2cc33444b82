/*
 * Forwards a refresh request to the controller's shared connector and does nothing else.
 */
package app.presentation.actions

import com.draratix.android.sdk.activity.DraraTixBaseViewController

class ControllerRefresher(
    private val controller: DraraTixBaseViewController,
) {
    fun refresh() {
        controller.sharedConnector.refresh()
    }
}
