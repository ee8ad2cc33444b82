package app.activity.jobs

import app.presentation.actions.PlatformBrowserCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ViewControllerHolder.openPlatformBrowser(
    url: String,
) {
    // Null means nothing opens; a controller of any other type fails the cast and throws.
    val controller = controller.get() ?: return

    withContext(Dispatchers.Main) { PlatformBrowserCoroutine(controller, url).run() }
}
