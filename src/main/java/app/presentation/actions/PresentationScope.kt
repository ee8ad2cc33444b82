/*
 * Bundles the result listener and UI components with a CoroutineScope, delegating all coroutine
 * behaviour to the given scope.
 */
package app.presentation.actions

import app.presentation.activityresult.ActivityResultListener
import app.presentation.ui.UiComponents
import kotlinx.coroutines.CoroutineScope

class PresentationScope(
    val activityResultListener: ActivityResultListener,
    val uiComponents: UiComponents,
    scope: CoroutineScope,
) : CoroutineScope by scope
