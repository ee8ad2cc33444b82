/*
 * Waits at most 2000 ms for the deferred result; withTimeout throws TimeoutCancellationException
 * if it runs out.
 */
package `in`.mellavo.admon.multiMediation

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout

suspend fun awaitAdAvailabilityWithTimeout(future:CompletableDeferred<Boolean>): Boolean? {
    return withTimeout(2000) {
        future.await()
    }
}
