/*
 * Passes the given text to the controller's activity controller to open a share sheet.
 */
package app.presentation.actions

import com.draratix.android.sdk.activity.DraraTixBaseViewController

class ShareSheetOpener(
    private val controller: DraraTixBaseViewController,
    private val text: String,
) {
    fun open() {
        controller.activityController.openShareSheet(text)
    }
}
