/*
 * Holds one labelled collection of per-ad-unit stats entries, stored under the short element names
 * a and b by EnvelopeSerializer. Both fields have empty defaults, so a bare Envelope() is a valid
 * value.
 */
package tech.jalvalor.core_sdk.core

import ads.cache.AdUnitCollection
import ads.cache.EnvelopeSerializer
import ads.cache.writeElements
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Keep
@Serializable(with = EnvelopeSerializer::class)
data class Envelope (
    @SerialName("a")
    val label: String = "",
    @SerialName("b")
    val payload: AdUnitCollection<EnvelopeEntry> = AdUnitCollection()
) {
    companion object {
        /**
         * Hands label, then payload, to writeElements in declaration order along with the
         * serializer's child serializers, so each value lines up with its element.
         */
        @JvmStatic
        fun writeSelf(self: Envelope, output: CompositeEncoder, serialDesc: SerialDescriptor) =
            writeElements(output, serialDesc, EnvelopeSerializer.childSerializers(), self.label, self.payload)
    }
}

/** A day's entry: the stats of one ad unit. */
typealias EnvelopeEntry = AdUnitStats
