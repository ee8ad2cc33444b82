/*
 * Continuation for ConfigStore.getInAppBid: on resume it stores the result, sets the sign bit of
 * stateIndex, and calls getInAppBid again with itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ads.cache

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class SuspendContinuation(
    val owner: ConfigStore,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {

    var result: Any? = null
    var stateIndex = 0
    var savedState: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Or-ing Int.MIN_VALUE sets only the sign bit and leaves the lower bits of stateIndex
        // unchanged.
        stateIndex = stateIndex or Int.MIN_VALUE
        return owner.getInAppBid(this)
    }
}
