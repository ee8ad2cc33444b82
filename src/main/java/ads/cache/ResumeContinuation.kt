/*
 * A continuation for getSdkData that stores the resume result, marks labelBits as resuming, and
 * calls getSdkData again with itself so the suspended call continues.
 */
package ads.cache

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class ResumeContinuation(
    val configStore: ConfigStore,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var result: Any? = null
    var labelBits = 0
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sign bit flags that the suspended call is being resumed
        labelBits = labelBits or Int.MIN_VALUE
        return configStore.getSdkData(this)
    }
}
