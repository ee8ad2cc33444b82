package app.rtb.loader

import kotlin.jvm.internal.Ref
import tech.jalvalor.cracklertbsdk.vast.MediaFile

/**
 * Types not in the map rank Int.MAX_VALUE, so they sort after every listed type. The map is read
 * on each compare.
 */
class IndexOrderComparator(private val orderRef: Ref.ObjectRef<Map<String, Int>>) : Comparator<MediaFile> {
    override fun compare(
        a: MediaFile,
        b: MediaFile
    ): Int {
        val ai = orderRef.element[a.type] ?: Int.MAX_VALUE
        val bi = orderRef.element[b.type] ?: Int.MAX_VALUE
        return compareValues(ai, bi)
    }
}
