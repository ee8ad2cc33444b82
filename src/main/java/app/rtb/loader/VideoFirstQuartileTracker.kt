/*
 * Reports the first-quartile milestone through the video's media events, ignoring a missing events
 * object and any exception.
 */
package app.rtb.loader

import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo

class VideoFirstQuartileTracker(
    private val video: CrackleRtbMrecVideo,
) {
    fun track() {
        runCatching { video.mediaEvents?.firstQuartile() }
    }
}
