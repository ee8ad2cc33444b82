/*
 * Wraps any list in a copy-on-write backed AdUnitCollection.
 */
package ads.cache

import java.util.concurrent.CopyOnWriteArrayList

object ConcurrentListFactory {
    fun wrapList(list: List<Any?>): AdUnitCollection<Any?> {
        return AdUnitCollection(CopyOnWriteArrayList(list))
    }
}
