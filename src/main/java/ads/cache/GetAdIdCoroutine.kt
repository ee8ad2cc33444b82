/*
 * Coroutine body, written as a two-argument SuspendLambda, that reads the Google Play services
 * advertising id for the stored context. create and invoke both build a new instance bound to the
 * same context. invokeSuspend rethrows a failed resume result before making the lookup.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package ads.cache

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

internal class GetAdIdCoroutine(
    private val adContext: Context,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion),
    Function2<CoroutineScope, Continuation<Any?>, Any?> {
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        GetAdIdCoroutine(adContext, completion as Continuation<Any?>)

    override fun invoke(scope: CoroutineScope, completion: Continuation<Any?>): Any? =
        GetAdIdCoroutine(adContext, completion).invokeSuspend(Result.success(Unit))

    // Returns the advertising id, or an empty string when it is unavailable
    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.throwOnFailure()

        return runCatching {
            // getAdvertisingIdInfo blocks, and it runs directly here with no suspension point.
            val technological = AdvertisingIdClient.getAdvertisingIdInfo(adContext)
            // Both a null id and any exception from the lookup give an empty string.
            technological.id.orEmpty()
        }.getOrElse { "" }
    }
}
