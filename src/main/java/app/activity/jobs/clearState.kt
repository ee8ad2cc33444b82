package app.activity.jobs

internal suspend fun ViewControllerHolder.clearState() {
    val controller = controller.get() ?: return
    // Same body as resetController; with no controller, nothing is cleared.
    controller.resetState()
}
