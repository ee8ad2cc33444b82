package `in`.mellavo.admon.feature.video.rvLadder

/**
 * Runs initialization immediately in the caller's coroutine; nothing here waits for midnight.
 */
internal suspend fun RvLadder.scheduleMidnightReinitialize() {
    // Re-runs the ladder's initialization.
    initialize()
}
