/*
 * Signals an ad impression through the video's ad events, ignoring any failure or missing events.
 */
package app.video.omid

import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo

class AdImpressionTask(private val video: ShowFullScreenVideo) {
    fun execute() {
        try {
            video.adEvents?.impressionOccurred()
        } catch (_: Throwable) {
        }
    }
}
