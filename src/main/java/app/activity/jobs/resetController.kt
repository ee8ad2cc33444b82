package app.activity.jobs

/**
 * Does nothing when the holder yields no controller; otherwise resets its state.
 */
internal suspend fun ViewControllerHolder.resetController() {
    val controller = controller.get() ?: return
    controller.resetState()
}
