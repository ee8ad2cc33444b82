/*
 * Orders icon resources by their key's rank in the map; unmapped keys tie at Int.MAX_VALUE, after
 * lower ranks.
 */
package app.rtb.loader

import kotlin.jvm.internal.Ref
import tech.jalvalor.cracklertbsdk.vast.IconResource

class TrackerIndexComparator(private val order: Map<String, Int>) :
    Comparator<IconResource> {
    override fun compare(
        a: IconResource,
        b: IconResource
    ): Int {
        val ai = order[a.key] ?: Int.MAX_VALUE
        val bi = order[b.key] ?: Int.MAX_VALUE
        return compareValues(ai, bi)
    }
}
