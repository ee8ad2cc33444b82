/*
 * A predicate on map entries that holds when the key, taken as a Long, is at most threshold.
 */
package ads.cache

import java.util.Map

class KeyNotAboveFilter : Function1<Map.Entry<Number, *>, Boolean> {
    val threshold: Long
    
    constructor(v: Long) {
        threshold = v
    }

    override fun invoke(entry: Map.Entry<Number, *>): Boolean {
        
        return entry.key.toLong() <= threshold
    }
}
