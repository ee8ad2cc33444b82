package app.activity.jobs

import app.presentation.actions.DraraTixBrowserCoroutine
import com.draratix.android.sdk.activity.DraraTixBaseViewController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ViewControllerHolder.openBrowser(url: String) {
    val activity = controller.get() as DraraTixBaseViewController? ?: return

    // Runs on the main thread; this function returns only after that coroutine completes.
    withContext(Dispatchers.Main) { DraraTixBrowserCoroutine(activity, url).run() }
}
