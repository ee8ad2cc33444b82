package app.rtb.loader

import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo

/** Runs once the MREC video's player page is ready in view: the ad is viewable. */
internal class PageLoadCallback(private val video: CrackleRtbMrecVideo) : Runnable {
    override fun run() {
        video.listener?.onAdViewabilityGenerated()
    }
}
