/*
 * Carries a key and two Int counts as letter fields with no readable aliases. The key defaults to
 * empty and both counts to zero.
 */
package tech.jalvalor.core_sdk.core

import ads.cache.CacheBidEntrySerializer
import ads.cache.writeElements
import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

/**
 * Impressions and clicks of one house ad as sent to the server (wire "i6").
 */
@Keep
@Serializable(with = CacheBidEntrySerializer::class)
class CacheBidEntry(
    var a: String = "",
    var b: Int = 0,
    var c: Int = 0,
) {

    /**
     * write$Self passes a, b and c in declaration order to writeElements, together with the
     * serializer's child serializers.
     */
    companion object {
        @JvmStatic
        fun `write$Self`(self: CacheBidEntry, output: CompositeEncoder, serialDesc: SerialDescriptor) =
            writeElements(output, serialDesc, CacheBidEntrySerializer.childSerializers(), self.a, self.b, self.c)
    }
}
