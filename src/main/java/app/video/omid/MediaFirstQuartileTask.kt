/*
 * Reports the first playback quartile to the media events, ignoring errors or missing events.
 */
package app.video.omid

import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo

class MediaFirstQuartileTask(private val video: ShowFullScreenVideo) {
    fun execute() {
        try {
            video.mediaEvents?.firstQuartile()
        } catch (_: Throwable) {
        }
    }
}
