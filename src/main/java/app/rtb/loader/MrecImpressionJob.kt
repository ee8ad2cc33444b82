/*
 * Reports an OMID impression on the video's adEvents and swallows any failure.
 */
package app.rtb.loader

import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo

suspend fun mrecImpressionJob(video: CrackleRtbMrecVideo) {
    runCatching { video.adEvents?.impressionOccurred() }
}
