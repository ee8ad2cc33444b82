/*
 * Reports playback start to the media events, with the duration converted to Float and zero as the
 * player volume; errors are ignored.
 */
package app.video.omid

import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo

class MediaStartTask(
    private val video: ShowFullScreenVideo,
    private val duration: Double
) {
    fun execute() {
        try {
            video.mediaEvents?.start(
                duration.toFloat(), 0f
            )
        } catch (_: Throwable) {
        }
    }
}
