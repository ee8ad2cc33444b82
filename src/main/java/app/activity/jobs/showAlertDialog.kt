package app.activity.jobs

import com.draratix.android.sdk.activity.DraraTixBaseViewController

internal suspend fun ViewControllerHolder.showAlertDialog(
    title: String,
    message: String,
    button: String,
) {
    val controller = controller.get() ?: return
    // Runs on the caller's dispatcher; there is no switch to the main thread here.
    DraraTixBaseViewController.showDialog(controller, title, message, button)
}
