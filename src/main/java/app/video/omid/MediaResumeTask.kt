/*
 * Reports playback resuming to the video's media events, ignoring any error.
 */
package app.video.omid

import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo

class MediaResumeTask(private val video: ShowFullScreenVideo) {
    fun execute() {
        try {
            video.mediaEvents?.resume()
        } catch (_: Throwable) {
        }
    }
}
