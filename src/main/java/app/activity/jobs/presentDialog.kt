package app.activity.jobs

import app.presentation.actions.DialogPresenter
import com.draratix.android.sdk.activity.DraraTixBaseViewController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ViewControllerHolder.presentDialog(
    jsonString: String,
) {
    val activity = controller.get() as DraraTixBaseViewController? ?: return

    // jsonString is handed over as is; the caller suspends until the presenter finishes on Main.
    withContext(Dispatchers.Main) { DialogPresenter(jsonString, activity).show() }
}
