package ads.cache

import kotlin.jvm.internal.Intrinsics
import kotlinx.serialization.KSerializer

object ResultFactory{

    fun create(
        checkedSerializer: KSerializer<String>?,
        parameterName: String,
        elementSerializer: KSerializer<String>,
    ): CopyOnWriteListSerializer<String> {
        // Fails with the given name as message when the first serializer is missing
        Intrinsics.checkNotNullParameter(checkedSerializer, parameterName)
        // checkedSerializer is only checked, and the list serializer is built from elementSerializer alone.
        return CopyOnWriteListSerializer(elementSerializer)
    }
}
