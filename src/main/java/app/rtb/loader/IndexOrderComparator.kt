/*
 * Orders media files by their type's rank in the map; unmapped types tie at Int.MAX_VALUE, after
 * lower ranks.
 */
package app.rtb.loader

import kotlin.jvm.internal.Ref
import tech.jalvalor.cracklertbsdk.vast.MediaFile

class IndexOrderComparator(private val order: Map<String, Int>) : Comparator<MediaFile> {
    override fun compare(
        a: MediaFile,
        b: MediaFile
    ): Int {
        val ai = order[a.type] ?: Int.MAX_VALUE
        val bi = order[b.type] ?: Int.MAX_VALUE
        return compareValues(ai, bi)
    }
}
