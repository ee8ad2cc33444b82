package app.presentation.actions

import app.activityresult.ActivityResultListener
import app.ui.UiComponents
import imagecache.ImageCacheManager
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutines launched on this controller run in scope and stop when scope is cancelled.
 */
internal class RequiredInfoController(
    val activityResultListener: ActivityResultListener,
    val imageCacheManager: ImageCacheManager,
    val uiComponents: UiComponents,
    val requiredInformation: List<*>,
    val scope: CoroutineScope
) : CoroutineScope by scope{

}
