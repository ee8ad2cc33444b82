@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ads.cache

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Continuation of [ConfigStore.saveInHouseApi]: stores the resume result, flags the label
 * as resumed and re-enters the suspend function.
 */
class SetupContinuation(
    @JvmField val source: ConfigStore,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {

    @JvmField
    var result: Any? = null

    @JvmField
    var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // saveInHouseApi is re-entered with a null first argument. The sign bit marks this call as
        // a resumption, so it reuses this continuation instead of starting fresh.
        label = label or Int.MIN_VALUE
        return source.saveInHouseApi(null, this)
    }
}
