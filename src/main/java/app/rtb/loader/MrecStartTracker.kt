/*
 * Reports OMID start with the Double duration converted to Float and volume 0.
 */
package app.rtb.loader

import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo

suspend fun mrecStartTracker(video: CrackleRtbMrecVideo, duration: Double) {
    runCatching { video.mediaEvents?.start(duration.toFloat(), 0f) }
}
