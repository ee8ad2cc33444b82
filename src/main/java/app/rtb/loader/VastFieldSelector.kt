package app.rtb.loader

import tech.jalvalor.cracklertbsdk.vast.VastMediaFile

/** Returns the `url` field of a [VastMediaFile]. */
object VastFieldSelector : (VastMediaFile) -> String {
    /**
     * It has no state, so one shared instance serves every caller.
     */
    override fun invoke(it: VastMediaFile): String {
        return it.url
    }
}
