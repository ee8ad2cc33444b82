/*
 * Ends the OMID session and then drops it, so a repeat call skips finish. Also schedules web view
 * removal.
 */
package app.rtb.loader

import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo

suspend fun mrecSessionFinisher(video: CrackleRtbMrecVideo) {
    runCatching {
        video.adSession?.finish()
        video.adSession = null
        video.removeWebViewDelayed()
    }
}
