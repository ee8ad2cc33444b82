package app.rtb.loader

import kotlin.jvm.internal.Ref
import tech.jalvalor.cracklertbsdk.vast.MediaFile

/**
 * Orders [MediaFile] entries by the index recorded in [orderHolder] (keyed by
 * media-file key); entries with no recorded index sort last.
 */
class VastTrackerOrderComparator(private val orderHolder: Ref.ObjectRef<Map<String, Int>>) :
    Comparator<MediaFile> {

    /**
     * Unrecorded keys get Int.MAX_VALUE, so they sort after every recorded index and tie with each
     * other.
     */
    override fun compare(o1: MediaFile, o2: MediaFile): Int {
        val i1 = orderHolder.element[o1.key] ?: Int.MAX_VALUE
        val i2 = orderHolder.element[o2.key] ?: Int.MAX_VALUE
        return i1.compareTo(i2)
    }
}
