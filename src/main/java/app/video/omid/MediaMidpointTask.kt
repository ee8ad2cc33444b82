/*
 * Reports the playback midpoint to the media events, ignoring errors or missing events.
 */
package app.video.omid

import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo

class MediaMidpointTask(private val video: ShowFullScreenVideo) {
    fun execute() {
        try {
            video.mediaEvents?.midpoint()
        } catch (_: Throwable) {
        }
    }
}
