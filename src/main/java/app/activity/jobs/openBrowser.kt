package app.activity.jobs

import app.presentation.actions.DraraTixBrowserCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ViewControllerHolder.openBrowser(url: String) {
    val controller = controller.get() ?: return

    // Runs on the main thread; this function returns only after that coroutine completes.
    withContext(Dispatchers.Main) { DraraTixBrowserCoroutine(controller, url).run() }
}
