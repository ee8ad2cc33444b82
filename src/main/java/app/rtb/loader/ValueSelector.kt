/*
 * Returns a media file's value, the tie-breaking media sort key.
 */
package app.rtb.loader

import tech.jalvalor.cracklertbsdk.vast.VastMediaFile

object  ValueSelector : (VastMediaFile) -> String? {
    override fun invoke(mediaFile: VastMediaFile): String? {
        return mediaFile.value
    }
}
