/*
 * Wraps a ConcurrentLinkedQueue as a MutableCollection by delegation, keeping the queue itself
 * exposed.
 */
package ads.cache

import java.util.concurrent.ConcurrentLinkedQueue

class ConcurrentQueueCollection<T>(
    val queue: ConcurrentLinkedQueue<T>
) : MutableCollection<T> by queue {
    constructor() : this(ConcurrentLinkedQueue())
}
