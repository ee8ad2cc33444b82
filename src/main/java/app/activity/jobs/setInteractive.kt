package app.activity.jobs

internal suspend fun ViewControllerHolder.setInteractive(
    enabled: Boolean,
) {
    // Skipped silently without a controller; enabled is forwarded unchanged.
    val controller = controller.get() ?: return
    controller.setInteractive(enabled)
}
