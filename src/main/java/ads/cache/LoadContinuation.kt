/*
 * Continuation state for ConfigStore.deleteInAppBid: it holds the label and the last result, and
 * each resume stores the result and passes itself back to deleteInAppBid so the function can
 * continue from its saved label.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ads.cache

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class LoadContinuation(
    private val store: ConfigStore,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var label: Int = 0
    var result: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Flags the continuation as resumed before re-entering the suspend function
        this.label = this.label or Int.MIN_VALUE
        return this.store.deleteInAppBid(this)
    }
}
