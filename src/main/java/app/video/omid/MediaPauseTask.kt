/*
 * Reports a playback pause to the video's media events, ignoring any error.
 */
package app.video.omid

import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo

class MediaPauseTask(private val video: ShowFullScreenVideo) {
    fun execute() {
        try {
            video.mediaEvents?.pause()
        } catch (_: Throwable) {
        }
    }
}
