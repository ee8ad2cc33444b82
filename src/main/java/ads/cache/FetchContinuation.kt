@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ads.cache

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Continuation of [ConfigStore.getServerData]: stores the resume result, flags the label
 * as resumed and re-enters the suspend function.
 */
class FetchContinuation(
    @JvmField val source: ConfigStore,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {

    @JvmField
    var result: Any? = null

    @JvmField
    var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // The sign bit marks this call as a resumption, so getServerData reuses this continuation.
        // result.value may hold a failure wrapper that it must rethrow.
        label = label or Int.MIN_VALUE
        return source.getServerData(this)
    }
}
