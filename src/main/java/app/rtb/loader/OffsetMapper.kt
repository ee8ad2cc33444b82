package app.rtb.loader

import kotlin.jvm.internal.Ref
import tech.jalvalor.cracklertbsdk.vast.VastMediaFile

/** Maps a [VastMediaFile] to its recorded position for sort ordering. */
class OffsetMapper(
    private val orderMap: Ref.ObjectRef<Map<String, Int>>
) : (VastMediaFile) -> Int {
    /**
     * Unmapped keys give Int.MAX_VALUE, so an ascending sort puts them last.
     */
    override fun invoke(it: VastMediaFile): Int {
        return orderMap.element[it.key] ?: Int.MAX_VALUE
    }
}
