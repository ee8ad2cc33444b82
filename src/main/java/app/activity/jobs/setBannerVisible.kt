package app.activity.jobs

internal suspend fun ViewControllerHolder.setBannerVisible(
    enabled: Boolean,
) {
    // No-op when the holder yields null; the visibility flag is forwarded unchanged.
    val controller = controller.get() ?: return
    controller.setBannerVisible(enabled)
}
