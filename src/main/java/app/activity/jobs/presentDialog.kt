package app.activity.jobs

import app.presentation.actions.DialogPresenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ViewControllerHolder.presentDialog(
    jsonString: String,
) {
    val controller = controller.get() ?: return

    // jsonString is handed over as is; the caller suspends until the presenter finishes on Main.
    withContext(Dispatchers.Main) { DialogPresenter(jsonString, controller).show() }
}
