/*
 * Suspends until the given Deferred completes, then returns its result.
 */
package app.rtb.loader

import kotlinx.coroutines.Deferred

suspend fun deferredAwaitCoroutine(deferred: Deferred<Any?>): Any? =
    deferred.await()
