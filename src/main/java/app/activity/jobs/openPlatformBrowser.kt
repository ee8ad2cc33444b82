package app.activity.jobs

import app.presentation.actions.PlatformBrowserCoroutine
import com.draratix.android.sdk.activity.DraraTixBaseViewController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ViewControllerHolder.openPlatformBrowser(
    url: String,
) {
    // Null means nothing opens; a controller of any other type fails the cast and throws.
    val activity = controller.get() as DraraTixBaseViewController? ?: return

    withContext(Dispatchers.Main) { PlatformBrowserCoroutine(activity, url).run() }
}
