package app.activity.jobs

internal suspend fun ViewControllerHolder.dismissOverlay() {
    val controller = controller.get() ?: return
    // Has the same effect as resetController and clearState, because only resetState is called.
    controller.resetState()
}
