/*
 * Serializes ConfigPayload as a structure of thirteen string elements named a through m. Decoding
 * either reads all thirteen in index order, when the format decodes sequentially, or reads them
 * one by one by index. It records which indices arrived in a bit mask, which becomes the first
 * constructor argument, followed by the thirteen values and a trailing null. Encoding hands the
 * field writes to ConfigPayload's write$Self between beginStructure and endStructure on the same
 * descriptor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ads.cache

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import tech.jalvalor.core_sdk.core.ConfigPayload

/**
 * InternalSerializationApi is needed because GeneratedSerializer and
 * PluginGeneratedSerialDescriptor come from kotlinx.serialization's internal package; the
 * file-level Suppress lets the code reference members Kotlin would otherwise reject as invisible.
 */
@OptIn(InternalSerializationApi::class)
object ConfigPayloadSerializer : GeneratedSerializer<ConfigPayload> {

    /**
     * The element count of 13 must equal the number of addElement calls, and each element's index
     * in deserialize is its position in the list below.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
        "tech.jalvalor.core_sdk.core.o5",
        this,
        13
    ).apply {
        // isOptional is false for every element, so the descriptor reports all thirteen as
        // required; deserialize itself does not reject a missing one, it leaves that slot null and
        // its bit clear.
        addElement("a", false)
        addElement("b", false)
        addElement("c", false)
        addElement("d", false)
        addElement("e", false)
        addElement("f", false)
        addElement("g", false)
        addElement("h", false)
        addElement("i", false)
        addElement("j", false)
        addElement("k", false)
        addElement("l", false)
        addElement("m", false)
    }

    /**
     * Serializers are listed in element-index order 0 through 12, and all are String.serializer(),
     * so every element is a non-null string on the wire.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        val stringSerializer = String.serializer()
        return arrayOf(
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer
        )
    }

    override fun deserialize(decoder: Decoder): ConfigPayload {
        val input = decoder.beginStructure(descriptor)
        // Bit n of seen marks element n as present
        var seen = 0
        // Slot n holds element n; any slot the input never supplies stays null.
        val elements = arrayOfNulls<String>(13)
        // When decodeSequentially is true, the format supplies every element in index order
        // without index lookups, so all thirteen are read directly.
        if (input.decodeSequentially()) {
            elements[0] = input.decodeStringElement(descriptor, 0)
            elements[1] = input.decodeStringElement(descriptor, 1)
            elements[2] = input.decodeStringElement(descriptor, 2)
            elements[3] = input.decodeStringElement(descriptor, 3)
            elements[4] = input.decodeStringElement(descriptor, 4)
            elements[5] = input.decodeStringElement(descriptor, 5)
            elements[6] = input.decodeStringElement(descriptor, 6)
            elements[7] = input.decodeStringElement(descriptor, 7)
            elements[8] = input.decodeStringElement(descriptor, 8)
            elements[9] = input.decodeStringElement(descriptor, 9)
            elements[10] = input.decodeStringElement(descriptor, 10)
            elements[11] = input.decodeStringElement(descriptor, 11)
            elements[12] = input.decodeStringElement(descriptor, 12)
            // 0x1FFF has bits 0 through 12 set (2^13 − 1 = 8191), marking all thirteen elements as
            // present.
            seen = 0x1FFF
        } else {
            var reading = true
            while (reading) {
                // Indices may arrive in any order. A repeated index overwrites the earlier value
                // and sets the same bit again, so the mask is unchanged. Any index other than
                // DECODE_DONE or 0 through 12 throws UnknownFieldException.
                when (val index = input.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> reading = false
                    0 -> {
                        elements[0] = input.decodeStringElement(descriptor, 0)
                        // Example: if only indices 0 and 3 arrive, seen ends as 0x1 or 0x8 = 0x9.
                        seen = seen or 0x1
                    }
                    1 -> {
                        elements[1] = input.decodeStringElement(descriptor, 1)
                        seen = seen or 0x2
                    }
                    2 -> {
                        elements[2] = input.decodeStringElement(descriptor, 2)
                        seen = seen or 0x4
                    }
                    3 -> {
                        elements[3] = input.decodeStringElement(descriptor, 3)
                        seen = seen or 0x8
                    }
                    4 -> {
                        elements[4] = input.decodeStringElement(descriptor, 4)
                        seen = seen or 0x10
                    }
                    5 -> {
                        elements[5] = input.decodeStringElement(descriptor, 5)
                        seen = seen or 0x20
                    }
                    6 -> {
                        elements[6] = input.decodeStringElement(descriptor, 6)
                        seen = seen or 0x40
                    }
                    7 -> {
                        elements[7] = input.decodeStringElement(descriptor, 7)
                        seen = seen or 0x80
                    }
                    8 -> {
                        elements[8] = input.decodeStringElement(descriptor, 8)
                        seen = seen or 0x100
                    }
                    9 -> {
                        elements[9] = input.decodeStringElement(descriptor, 9)
                        seen = seen or 0x200
                    }
                    10 -> {
                        elements[10] = input.decodeStringElement(descriptor, 10)
                        seen = seen or 0x400
                    }
                    11 -> {
                        elements[11] = input.decodeStringElement(descriptor, 11)
                        seen = seen or 0x800
                    }
                    12 -> {
                        elements[12] = input.decodeStringElement(descriptor, 12)
                        seen = seen or 0x1000
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // endStructure must follow the last element on both paths so the decoder can finish the
        // structure.
        input.endStructure(descriptor)
        // The arguments are the mask first, then elements 0 through 12 in index order, then a
        // final null.
        return ConfigPayload(
            seen,
            elements[0],
            elements[1],
            elements[2],
            elements[3],
            elements[4],
            elements[5],
            elements[6],
            elements[7],
            elements[8],
            elements[9],
            elements[10],
            elements[11],
            elements[12],
            null
        )
    }

    /**
     * The structure is opened with the same descriptor deserialize uses, so the element names and
     * indices written by write$Self match what decoding reads.
     */
    override fun serialize(encoder: Encoder, value: ConfigPayload) {
        val output = encoder.beginStructure(descriptor)
        ConfigPayload.`write$Self`(value, output, descriptor)
        output.endStructure(descriptor)
    }
}
