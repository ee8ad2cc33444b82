/*
 * Resumes the video's media events, ignoring a null mediaEvents and any thrown error.
 */
package app.rtb.loader

import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo

suspend fun mrecVideoResumeCoroutine(mrecVideo: CrackleRtbMrecVideo) {
    try {
        mrecVideo.mediaEvents?.resume()
    } catch (e: Throwable) {
    }
}
