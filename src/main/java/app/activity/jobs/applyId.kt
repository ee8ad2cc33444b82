package app.activity.jobs

internal suspend fun ViewControllerHolder.applyId(
    id: Int,
) {
    // Without a controller the id is dropped here, not queued or retried.
    val controller = controller.get() ?: return
    controller.applyId(id)
}
