package app.activity.jobs

import app.presentation.actions.MessageDialogCoroutine
import com.draratix.android.sdk.activity.DraraTixBaseViewController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ViewControllerHolder.showMessageDialog(text: String) {
    // A null controller skips the dialog; a controller of another type throws ClassCastException.
    val activity = controller.get() as DraraTixBaseViewController? ?: return

    withContext(Dispatchers.Main) { MessageDialogCoroutine(activity, text).run() }
}
