/*
 * Reports a user click to the video's OMID media events. It does nothing when mediaEvents is null
 * and swallows any failure.
 */
package app.rtb.loader

import com.iab.omid.library.crackletech.adsession.media.InteractionType
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo

suspend fun mrecClickTracker(video: CrackleRtbMrecVideo) {
    runCatching { video.mediaEvents?.adUserInteraction(InteractionType.CLICK) }
}
