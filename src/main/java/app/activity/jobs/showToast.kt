package app.activity.jobs

import app.presentation.actions.ToastCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ViewControllerHolder.showToast(messageId: Int) {
    val controller = controller.get() ?: return

    // messageId is forwarded unchanged; the toast work runs on the main dispatcher before
    // returning.
    withContext(Dispatchers.Main) { ToastCoroutine(controller, messageId).run() }
}
