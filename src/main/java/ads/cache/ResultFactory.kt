@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ads.cache

import kotlin.jvm.internal.Intrinsics
import kotlinx.serialization.internal.StringSerializer

object ResultFactory{

    fun create(
        clientId: StringSerializer?,
        method: String,
        privateRequest: StringSerializer,
    ): DefaultApiClient {
        // Fails with the given name as message when the first serializer is missing
        Intrinsics.checkNotNullParameter(clientId, method)
        // clientId is only checked, and the client is built from privateRequest alone.
        return DefaultApiClient(privateRequest)
    }
}
