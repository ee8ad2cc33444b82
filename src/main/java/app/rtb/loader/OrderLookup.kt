package app.rtb.loader

import kotlin.jvm.internal.Ref
import tech.jalvalor.cracklertbsdk.vast.VastMediaFile

/** Maps a [VastMediaFile] to its index recorded in [orderHolder]; default = max value. */
class OrderLookup(private val orderHolder: Ref.ObjectRef<Map<String, Int>>) : (VastMediaFile) -> Int {
    override fun invoke(mediaFile: VastMediaFile): Int {
        // The holder's element is read on every call, so swapping the map changes later results;
        // unrecorded files get Int.MAX_VALUE.
        return orderHolder.element[mediaFile.key] ?: Int.MAX_VALUE
    }
}
