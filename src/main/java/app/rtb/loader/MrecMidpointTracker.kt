/*
 * Reports the OMID midpoint event. A null mediaEvents does nothing.
 */
package app.rtb.loader

import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo

suspend fun mrecMidpointTracker(video: CrackleRtbMrecVideo) {
    runCatching { video.mediaEvents?.midpoint() }
}
