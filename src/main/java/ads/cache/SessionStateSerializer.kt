/*
 * Converts SessionState to and from a two-element structure: a String under "a" and a list under
 * "b". The list's items are decoded by ConfigPayloadSerializer inside an ArrayListSerializer.
 * Decoding records which elements were read in a two-bit mask and builds SessionState from the
 * mask and both values, while encoding hands element output to SessionState.write$Self. Unlike the
 * other serializers in this package, it declares both elements required.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ads.cache

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.StringSerializer
import tech.jalvalor.core_sdk.core.SessionState

object SessionStateSerializer : GeneratedSerializer<SessionState> {
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.o4", SessionStateSerializer, 2).apply {
        // The false flag declares each element required rather than optional.
        addElement("a", false)
        addElement("b", false)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            StringSerializer,
            ArrayListSerializer(ConfigPayloadSerializer),
        )
    }

    override fun deserialize(decoder: Decoder): SessionState {
        val descriptor = descriptor
        val composite = decoder.beginStructure(descriptor)
        var bitMask0 = 0
        var local0: String? = null
        var local1: List<String?>? = null
        // In sequential mode both elements are read in order, and the mask is set to 3 (1|2)
        // before the list is decoded.
        if (composite.decodeSequentially()) {
            local0 = composite.decodeStringElement(descriptor, 0)
            bitMask0 = 3
            local1 = composite.decodeSerializableElement(descriptor, 1, ArrayListSerializer(ConfigPayloadSerializer) as DeserializationStrategy<List<String?>?>, null)
        } else {
            var loopFlag = true
            while (loopFlag) {
                // Keys may arrive in any order. Input holding only "a" leaves local1 null and the
                // mask at 1, and any index above 1 throws UnknownFieldException.
                when (val index = composite.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> loopFlag = false
                    0 -> {
                        local0 = composite.decodeStringElement(descriptor, 0)
                        bitMask0 = bitMask0 or 1
                    }
                    1 -> {
                        // local1 is passed as the previous value, so a repeated "b" key gives the
                        // decoder the list read before.
                        local1 = composite.decodeSerializableElement(descriptor, 1, ArrayListSerializer(ConfigPayloadSerializer) as DeserializationStrategy<List<String?>?>, local1)
                        bitMask0 = bitMask0 or 2
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        composite.endStructure(descriptor)
        // The list is cast to non-null elements without a check. Null entries from
        // ConfigPayloadSerializer would only fail when they are used.
        return SessionState(bitMask0, local0, local1 as List<String>?, null)
    }

    override fun serialize(encoder: Encoder, value: SessionState) {
        val descriptor = descriptor
        val composite = encoder.beginStructure(descriptor)
        SessionState.`write$Self`(value, composite, descriptor)
        composite.endStructure(descriptor)
    }

    /**
     * Defers to the GeneratedSerializer default.
     */
    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()
}
