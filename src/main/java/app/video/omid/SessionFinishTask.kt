/*
 * Finishes the video's ad session, then clears the reference; if finishing throws, the reference
 * stays set.
 */
package app.video.omid

import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo

class SessionFinishTask(private val video: ShowFullScreenVideo) {
    fun execute() {
        try {
            video.adSession?.finish()
            video.adSession = null
        } catch (_: Throwable) {
        }
    }
}
