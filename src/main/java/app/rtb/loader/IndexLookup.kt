/*
 * Ranks a media file by its delivery via the map; unmapped deliveries get Int.MAX_VALUE.
 */
package app.rtb.loader

import tech.jalvalor.cracklertbsdk.vast.VastMediaFile

class IndexLookup(private val indexMap: Map<String, Int>) :
    (VastMediaFile) -> Int {
    override fun invoke(mediaFile: VastMediaFile): Int {
        return indexMap[mediaFile.delivery] ?: Int.MAX_VALUE
    }
}
