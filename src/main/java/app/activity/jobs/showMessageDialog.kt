package app.activity.jobs

import app.presentation.actions.MessageDialogCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ViewControllerHolder.showMessageDialog(text: String) {
    // A null controller skips the dialog; a controller of another type throws ClassCastException.
    val controller = controller.get() ?: return

    withContext(Dispatchers.Main) { MessageDialogCoroutine(controller, text).run() }
}
