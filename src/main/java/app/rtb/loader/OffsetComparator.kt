package app.rtb.loader

import java.util.Comparator
import kotlin.jvm.internal.Ref
import tech.jalvalor.cracklertbsdk.vast.MediaFile

/**
 * Sorts [MediaFile] entries by the position recorded in [orderMap]. Missing
 * keys fall to [Int.MAX_VALUE] so they land at the end of the sorted list.
 */
class OffsetComparator(
    private val orderMap: Ref.ObjectRef<Map<String, Int>>
) : Comparator<MediaFile> {
    /**
     * Unmapped keys compare equal to each other, so their relative order depends on the sort.
     * compareValues avoids overflow from subtracting MAX_VALUE.
     */
    override fun compare(first: MediaFile, second: MediaFile): Int {
        val firstRank = orderMap.element[first.key] ?: Int.MAX_VALUE
        val secondRank = orderMap.element[second.key] ?: Int.MAX_VALUE
        return compareValues(firstRank, secondRank)
    }
}
