package chain

import android.os.Bundle

/**
 * Steps run in the order added, each taking the Bundle that the step before it gave.
 */
class CallChain {
    private val steps = mutableListOf<(Bundle?) -> Bundle?>()

    fun add(step: (Bundle?) -> Bundle?): CallChain {
        steps.add(step)
        return this
    }

    fun execute(): Bundle? {
        var result: Bundle? = null
        for (step in steps) {
            result = step(result)
        }
        return result
    }
}
