package app.rtb.loader

import kotlin.jvm.internal.Ref
import tech.jalvalor.cracklertbsdk.vast.IconResource

/**
 * Orders [IconResource] entries by the index recorded in [orderHolder] (keyed
 * by icon key); entries with no recorded index sort last.
 */
class VastOrderComparator(private val orderHolder: Ref.ObjectRef<Map<String, Int>>) :
    Comparator<IconResource> {

    /**
     * Unrecorded keys get Int.MAX_VALUE, so they sort after every recorded index and tie with each
     * other.
     */
    override fun compare(o1: IconResource, o2: IconResource): Int {
        val i1 = orderHolder.element[o1.key] ?: Int.MAX_VALUE
        val i2 = orderHolder.element[o2.key] ?: Int.MAX_VALUE
        return i1.compareTo(i2)
    }
}
