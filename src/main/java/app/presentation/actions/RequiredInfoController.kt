/*
 * Holds the listener, image cache, UI components and required-information list, and serves as a
 * coroutine scope by delegating to scope.
 */
package app.presentation.actions

import app.presentation.activityresult.ActivityResultListener
import app.presentation.ui.UiComponents
import imagecache.ImageCacheManager
import kotlinx.coroutines.CoroutineScope

class RequiredInfoController(
    val activityResultListener: ActivityResultListener,
    val imageCacheManager: ImageCacheManager,
    val uiComponents: UiComponents,
    val requiredInformation: List<*>,
    val scope: CoroutineScope
) : CoroutineScope by scope{

}
