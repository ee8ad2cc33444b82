/*
 * Resumes a suspended configStore.setCountryCode call: invokeSuspend stores the result, sets the
 * sign bit of label, and calls setCountryCode again with null and this continuation.
 */
package ads.cache

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class SuspendInvokeContinuation(
    val configStore: ConfigStore,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Int.MIN_VALUE
        return configStore.setCountryCode(null, this)
    }
}
