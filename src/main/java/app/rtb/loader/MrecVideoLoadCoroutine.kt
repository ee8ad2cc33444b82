/*
 * Loads an MREC video from VAST markup by parsing it and failing the load when it has nothing
 * playable. Otherwise it either shows the ad directly or reports success, then orders media files,
 * end cards and icons by rank maps built from VastDefaults lists.
 */
package app.rtb.loader

import app.video.omid.TrackingUrlFirer
import app.video.omid.VastDefaults
import app.video.omid.VastParser
import kotlin.jvm.internal.Ref
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo

suspend fun loadMrecVideo(
    video: CrackleRtbMrecVideo,
    markup: String,
    autoShow: Boolean
) {
    try {
        video.vastAd = VastParser(markup, 5).fetchWrapper()
        // The flag is kept on the ad, and the branch below reads it back from there.
        video.mrecSize.set(autoShow)
        // A null creative or an empty media list fails; a null list makes the safe call yield
        // null, so it passes.
        if (video.vastAd?.creative == null || video.vastAd?.creative?.mediaFiles?.isNullOrEmpty() == true) {
            video.listener?.onAdLoadFailed()
            video.vastAd?.errorUrls?.let {
                TrackingUrlFirer.fire(it, 401)
            }
        } else {
            // With the flag false, show() runs and success is not reported.
            if (!video.mrecSize.get()) {
                video.show()
                return
            }
            video.listener?.onAdLoadSucceeded()
            var mediaSortHolder = Ref.ObjectRef<Map<String, Int>>().apply {
                // Ranks deliveries by list position: [a, b] gives a→0, b→1, and a repeated entry
                // keeps its last index.
                element = VastDefaults.deliveryOrder.withIndex().associate { it.value to it.index }
            }
            video.vastAd?.creative?.mediaFiles?.let {
                it.sortedWith(
                    compareBy(EventOrderMapper(mediaSortHolder), ValueSelector)
                ).firstOrNull()
            }
            var privacyIconHolder = Ref.ObjectRef<Map<String, Int>>().apply {
                element = VastDefaults.typeOrder.withIndex().associate { it.value to it.index }
            }
            video.clickEndCards =
                video.vastAd?.endCards?.sortedWith(OffsetComparator(privacyIconHolder))
                    ?.toMutableList()
            video.privacyIcons =
                video.vastAd?.icons?.sortedWith(EventOrderComparator(privacyIconHolder))?.toMutableList()
            video.clickEndCards?.getOrNull(0)?.let {
                if (it.type in VastDefaults.typeOrder && it.url?.isNullOrEmpty() == false) {
                    it.url!!
                }
            }
            if (video.privacyIcons?.getOrNull(0)?.resourceUrl != null) {
                video.privacyIcons?.getOrNull(0)!!.resourceUrl!!
            }
        }
    } catch (e: Throwable) {
        // Catches every Throwable, cancellation included.
        video.listener?.onAdLoadFailed()
    }
}
