/*
 * Holds seven String values, a to g, each defaulting to empty, serialized through
 * RewardedAdHolderSerializer.
 */
package tech.jalvalor.core_sdk.core

import ads.cache.RewardedAdHolderSerializer
import ads.cache.writeElements
import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

@Keep
@Serializable(with = RewardedAdHolderSerializer::class)
class RewardedAdHolder(
    var a: String = "",
    var b: String = "",
    var c: String = "",
    var d: String = "",
    var e: String = "",
    var f: String = "",
    var g: String = "",
) {

    /**
     * write$Self passes a to g in declaration order.
     */
    companion object {
        @JvmStatic
        fun `write$Self`(self: RewardedAdHolder, output: CompositeEncoder, serialDesc: SerialDescriptor) =
            writeElements(output, serialDesc, RewardedAdHolderSerializer.childSerializers(), self.a, self.b, self.c, self.d, self.e, self.f, self.g)
    }
}
