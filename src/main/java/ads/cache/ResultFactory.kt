package ads.cache

import kotlin.jvm.internal.Intrinsics
import kotlinx.serialization.KSerializer

object ResultFactory{

    fun create(
        clientId: KSerializer<String>?,
        method: String,
        privateRequest: KSerializer<String>,
    ): CopyOnWriteListSerializer<String> {
        // Fails with the given name as message when the first serializer is missing
        Intrinsics.checkNotNullParameter(clientId, method)
        // clientId is only checked, and the client is built from privateRequest alone.
        return CopyOnWriteListSerializer(privateRequest)
    }
}
