/*
 * Holds a concurrent map of arbitrary keys to Booleans plus an atomic flag starting true.
 */
package ads.cache

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

public data class ActivityAdView(
    val adViewMap: ConcurrentHashMap<Any, Boolean> = ConcurrentHashMap(),
    val isFirstTime: AtomicBoolean = AtomicBoolean(true),
) {
    val adViews get() = adViewMap
}
