/*
 * Orders IconResource items by each key's position in a shared order map. Keys missing from the
 * map get Int.MAX_VALUE and sort last.
 */
package app.rtb.loader

import kotlin.jvm.internal.Ref
import tech.jalvalor.cracklertbsdk.vast.IconResource

class EventOrderComparator(private val orderRef: Ref.ObjectRef<Map<String, Int>>) : Comparator<IconResource> {
    override fun compare(e1: IconResource, e2: IconResource): Int {
        // The map is read from orderRef.element on every compare, so a later reassignment is seen.
        // With {"a":0,"b":1}, keys "b" and "c" compare as 1 and MAX_VALUE, so "b" comes first.
        return compareValues(orderRef.element[e1.key] ?: Int.MAX_VALUE,
            orderRef.element[e2.key] ?: Int.MAX_VALUE)
    }
}
