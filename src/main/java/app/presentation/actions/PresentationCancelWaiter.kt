package app.presentation.actions

class PresentationCancelWaiter(
    private val resultListenerHolder: RequiredInfoController,
) {
    /**
     * Runs the fixed cancellation script through the JS engine; no result value is passed.
     */
    fun cancel() {
        resultListenerHolder.activityResultListener
            .jsEngine
            .evaluate("HYPRPresentationController.requiredInfoPresentationCancelled();")
    }
}
