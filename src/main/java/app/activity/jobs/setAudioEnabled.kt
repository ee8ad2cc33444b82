package app.activity.jobs

internal suspend fun ViewControllerHolder.setAudioEnabled(
    enabled: Boolean,
) {
    // No-op without a controller; the enabled flag is passed through as given.
    val controller = controller.get() ?: return
    controller.setAudioEnabled(enabled)
}
