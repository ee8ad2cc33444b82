/*
 * Two-parameter suspend lambda that writes the held string under ConfigStore.countryCodeKey into
 * the MutablePreferences given as its first argument. Both create and invoke make a fresh instance
 * with the same value and set its preferences field before running, so each call works on its own
 * copy of that field.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ads.cache

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

internal class PreferenceSetter(
    val value: String,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), (Any?, Any?) -> Any? {
    /**
     * Null until create or invoke sets it; invokeSuspend's cast to MutablePreferences fails on
     * null.
     */
    var preferences: Any? = null

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        @Suppress("UNCHECKED_CAST")
        val setter = PreferenceSetter(this.value, completion as Continuation<Any?>)
        setter.preferences = value
        return setter
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any? =
        PreferenceSetter(value, p2 as Continuation<Any?>)
            .apply { this.preferences = p1 }
            .invokeSuspend(Result.success(Unit))

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // getOrThrow rethrows a failed result before any write happens.
        result.getOrThrow()
        (preferences as MutablePreferences).set(
            ConfigStore.countryCodeKey,
            value
        )
        return Unit
    }
}
