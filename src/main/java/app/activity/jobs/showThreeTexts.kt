package app.activity.jobs

import com.draratix.android.sdk.activity.DraraTixBaseViewController

internal suspend fun ViewControllerHolder.showThreeTexts(
    firstText: String,
    secondText: String,
    thirdText: String,
) {
    val activity = controller.get() as DraraTixBaseViewController? ?: return
    // Runs on the caller's dispatcher; there is no switch to the main thread here.
    DraraTixBaseViewController.showDialog(activity, firstText, secondText, thirdText)
}
