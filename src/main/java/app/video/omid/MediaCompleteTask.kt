/*
 * Reports playback completion to the video's media events, ignoring errors or missing events.
 */
package app.video.omid

import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo

class MediaCompleteTask(private val video: ShowFullScreenVideo) {
    fun execute() {
        try {
            video.mediaEvents?.complete()
        } catch (_: Throwable) {
        }
    }
}
