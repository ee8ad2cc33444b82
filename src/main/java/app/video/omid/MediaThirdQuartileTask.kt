/*
 * Reports the third playback quartile to the media events, ignoring errors or missing events.
 */
package app.video.omid

import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo

class MediaThirdQuartileTask(private val video: ShowFullScreenVideo) {
    fun execute() {
        try {
            video.mediaEvents?.thirdQuartile()
        } catch (_: Throwable) {
        }
    }
}
