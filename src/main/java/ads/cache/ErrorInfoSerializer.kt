/*
 * Converts ErrorInfo to and from any kotlinx.serialization format as a structure of eleven
 * required string elements under one fixed serial name. The descriptor fixes each element's name
 * and index, and childSerializers, both decoding paths and ErrorInfo.write$Self all rely on that
 * index order. deserialize gathers the fields into locals plus a bitmask of the indexes read, then
 * passes everything to ErrorInfo's constructor. serialize opens a structure and hands the writing
 * to ErrorInfo.write$Self.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ads.cache

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

import tech.jalvalor.core_sdk.core.ErrorInfo

/**
 * The opt-in to InternalSerializationApi is needed because GeneratedSerializer and the plugin
 * descriptor are internal kotlinx.serialization types.
 */
@InternalSerializationApi
object ErrorInfoSerializer : GeneratedSerializer<ErrorInfo> {
    /**
     * elementsCount must equal the number of addElement calls below, and their order assigns
     * indexes 0 to 10. Moving one shifts every index the decoder and writer use.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
        serialName = "tech.jalvalor.core_sdk.core.i4",
        generatedSerializer = this,
        elementsCount = 11
    ).apply {
        // Every element is non-optional, so input that omits one leaves that element's bit clear
        // in the mask.
        addElement("errorMsg", isOptional = false)
        addElement("errorCode", isOptional = false)
        addElement("adId", isOptional = false)
        addElement("version", isOptional = false)
        addElement("type", isOptional = false)
        addElement("isGetDataPresent", isOptional = false)
        addElement("userId", isOptional = false)
        addElement("requestBody", isOptional = false)
        addElement("requestHeaders", isOptional = false)
        addElement("requestParams", isOptional = false)
        addElement("requestEndpoint", isOptional = false)
    }

    /**
     * One StringSerializer per element, in descriptor order, so the array length must stay at
     * eleven.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return Array(11) { StringSerializer }
    }

    override fun deserialize(decoder: Decoder): ErrorInfo {
        val serialDesc = this.descriptor
        // The composite decoder opened here must be closed with endStructure once every element
        // has been read.
        val input = decoder.beginStructure(serialDesc)
        // Bit value 2 to the n marks element n as read. Reading only errorMsg and type, for
        // example, gives 1 + 16 = 17.
        var fieldBitMask = 0
        var errorMsg: String? = null
        var errorCode: String? = null
        var adId: String? = null
        var version: String? = null
        var type: String? = null
        var isGetDataPresent: String? = null
        var userId: String? = null
        var requestBody: String? = null
        var requestHeaders: String? = null
        var requestParams: String? = null
        var requestEndpoint: String? = null
        // Stays true until the decoder signals the end of the structure.
        var readAll = true
        // A decoder returns true here only when it will supply every element in declared order.
        // Each index is then read directly, without asking decodeElementIndex.
        if (input.decodeSequentially()) {
            errorMsg = input.decodeStringElement(
                descriptor = serialDesc,
                index = 0
            )
            errorCode = input.decodeStringElement(
                descriptor = serialDesc,
                index = 1
            )
            adId = input.decodeStringElement(
                descriptor = serialDesc,
                index = 2
            )
            version = input.decodeStringElement(
                descriptor = serialDesc,
                index = 3
            )
            type = input.decodeStringElement(
                descriptor = serialDesc,
                index = 4
            )
            isGetDataPresent = input.decodeStringElement(
                descriptor = serialDesc,
                index = 5
            )
            userId = input.decodeStringElement(
                descriptor = serialDesc,
                index = 6
            )
            requestBody = input.decodeStringElement(
                descriptor = serialDesc,
                index = 7
            )
            requestHeaders = input.decodeStringElement(
                descriptor = serialDesc,
                index = 8
            )
            requestParams = input.decodeStringElement(
                descriptor = serialDesc,
                index = 9
            )
            requestEndpoint = input.decodeStringElement(
                descriptor = serialDesc,
                index = 10
            )
            // All eleven elements were read, so all eleven low bits are set: 2^11 − 1 = 2047.
            fieldBitMask = 2047
        } else {
            while (readAll) {
                // Elements may arrive in any order. -1 ends the loop, and any other index outside
                // 0 to 10 throws UnknownFieldException. A repeated index overwrites the earlier
                // value while its bit stays set.
                when (val i = input.decodeElementIndex(descriptor = serialDesc)) {
                    -1 -> readAll = false
                    0 -> {
                        errorMsg = input.decodeStringElement(
                            descriptor = serialDesc,
                            index = 0
                        )
                        // Index 0 sets bit value 1, and each later case sets 2 to the power of its
                        // index.
                        fieldBitMask = (fieldBitMask or 1)
                    }

                    1 -> {
                        errorCode = input.decodeStringElement(
                            descriptor = serialDesc,
                            index = 1
                        )
                        fieldBitMask = (fieldBitMask or 2)

                    }

                    2 -> {
                        adId = input.decodeStringElement(
                            descriptor = serialDesc,
                            index = 2
                        )
                        fieldBitMask = (fieldBitMask or 4)

                    }

                    3 -> {
                        version = input.decodeStringElement(
                            descriptor = serialDesc,
                            index = 3
                        )
                        fieldBitMask = (fieldBitMask or 8)

                    }

                    4 -> {
                        type = input.decodeStringElement(
                            descriptor = serialDesc,
                            index = 4
                        )
                        fieldBitMask = (fieldBitMask or 16)

                    }

                    5 -> {
                        isGetDataPresent = input.decodeStringElement(
                            descriptor = serialDesc,
                            index = 5
                        )
                        fieldBitMask = (fieldBitMask or 32)

                    }

                    6 -> {
                        userId = input.decodeStringElement(
                            descriptor = serialDesc,
                            index = 6
                        )
                        fieldBitMask = (fieldBitMask or 64)
                    }

                    7 -> {
                        requestBody = input.decodeStringElement(
                            descriptor = serialDesc,
                            index = 7
                        )
                        fieldBitMask = (fieldBitMask or 128)
                    }

                    8 -> {
                        requestHeaders = input.decodeStringElement(
                            descriptor = serialDesc,
                            index = 8
                        )
                        fieldBitMask = (fieldBitMask or 256)
                    }

                    9 -> {
                        requestParams = input.decodeStringElement(
                            descriptor = serialDesc,
                            index = 9
                        )
                        fieldBitMask = (fieldBitMask or 512)
                    }

                    10 -> {
                        requestEndpoint = input.decodeStringElement(
                            descriptor = serialDesc,
                            index = 10
                        )
                        // Index 10 is the highest bit, 1024. Input that lacks requestEndpoint ends
                        // with a mask of 1023.
                        fieldBitMask = (fieldBitMask or 1024)
                    }

                    else -> throw UnknownFieldException(i)
                }

            }
        }
        // Runs after either path, so the decoder has finished with this object before ErrorInfo is
        // built.
        input.endStructure(descriptor = serialDesc)
        // The synthetic constructor checks the seen-fields mask for missing required fields
        return ErrorInfo(
            fieldBitMask,
            errorMsg,
            errorCode,
            adId,
            version,
            type,
            isGetDataPresent,
            userId,
            requestBody,
            requestHeaders,
            requestParams,
            requestEndpoint,
            null
        )
    }

    /**
     * Mirrors deserialize: it begins a structure on the descriptor, lets write$Self encode each
     * property at its descriptor index, then ends the structure.
     */
    override fun serialize(encoder: Encoder, value: ErrorInfo) {
        val serialDesc = this.descriptor
        val output = encoder.beginStructure(descriptor = serialDesc)
        ErrorInfo.`write$Self`(value, output, serialDesc)
        output.endStructure(descriptor = serialDesc)
    }
}
