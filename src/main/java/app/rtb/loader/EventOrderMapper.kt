/*
 * Maps a VastMediaFile to its key's position in a shared order map, giving Int.MAX_VALUE when the
 * key is absent.
 */
package app.rtb.loader

import kotlin.jvm.internal.Ref
import tech.jalvalor.cracklertbsdk.vast.VastMediaFile

class EventOrderMapper(private val orderRef: Ref.ObjectRef<Map<String, Int>>) : (VastMediaFile) -> Int {
    override fun invoke(mf: VastMediaFile): Int {
        // Reads orderRef.element on each call. With {"x":2}, key "x" gives 2 and key "y" gives
        // Int.MAX_VALUE.
        return orderRef.element[mf.key] ?: Int.MAX_VALUE
    }
}
