package app.presentation.actions

class PresentationCancelWaiter(
    private val resultListenerHolder: RequiredInfoController,
) {
    /**
     * Runs the fixed cancellation script through scriptRunner; no result value is passed.
     */
    fun cancel() {
        resultListenerHolder.activityResultListener
            .scriptRunner
            .execute("HYPRPresentationController.requiredInfoPresentationCancelled();")
    }
}
