/*
 * Reports a volume change with a player volume of 1 to the media events, ignoring errors.
 */
package app.video.omid

import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo

class MediaVolumeTask(private val video: ShowFullScreenVideo) {
    fun execute() {
        try {
            video.mediaEvents?.volumeChange(1f)
        } catch (_: Throwable) {
        }
    }
}
