package app.activity.jobs

import app.presentation.actions.OrientationApplier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ViewControllerHolder.applyOrientation(
    url: String,
    enabled: Boolean,
) {
    // A null controller returns early, but a non-null controller of another type throws
    // ClassCastException.
    val controller = controller.get() ?: return

    // Suspends the caller until the applier finishes on the main thread.
    withContext(Dispatchers.Main) { OrientationApplier(url, controller, enabled).apply() }
}
