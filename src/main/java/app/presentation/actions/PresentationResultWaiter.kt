/*
 * Suspending call that reports false to the holder's activity-result listener.
 */
package app.presentation.actions

class PresentationResultWaiter(
    private val resultListenerHolder: RequiredInfoController,
) {
    suspend fun await() {
        resultListenerHolder.activityResultListener.onResult(false)
    }
}
