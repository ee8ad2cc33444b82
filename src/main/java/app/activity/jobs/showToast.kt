package app.activity.jobs

import app.presentation.actions.ToastCoroutine
import com.draratix.android.sdk.activity.DraraTixBaseViewController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ViewControllerHolder.showToast(messageId: Int) {
    val activity = controller.get() as DraraTixBaseViewController? ?: return

    // messageId is forwarded unchanged; the toast work runs on the main dispatcher before
    // returning.
    withContext(Dispatchers.Main) { ToastCoroutine(activity, messageId).run() }
}
