/*
 * Suspending wrapper that reports false to the scope's activity-result listener.
 */
package app.presentation.actions

class ActivityResultWaiter(
    private val presentationScope: PresentationScope,
) {
    suspend fun await() {
        presentationScope.activityResultListener.onResult(false)
    }
}
