/*
 * Converts AdUnitStats to and from kotlinx.serialization structures with eight optional elements
 * named a to h. serialize brackets AdUnitStats.writeSelf between beginStructure and endStructure.
 * deserialize reads either in fixed order or by index, records which elements arrived in a bit
 * mask, and then builds the result. Any element that did not arrive falls back to a
 * default-constructed AdUnitStats. The descriptor, childSerializers and both decode paths must all
 * use the same index for each element.
 */
@file:OptIn(kotlinx.serialization.ExperimentalSerializationApi::class, kotlinx.serialization.InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ads.cache

import tech.jalvalor.core_sdk.core.SspStats
import tech.jalvalor.core_sdk.core.AdSettings
import tech.jalvalor.core_sdk.core.AdSettingsItem
import tech.jalvalor.core_sdk.core.AdUnitStats

// Class serializer: tech.jalvalor.core_sdk.core.d3
object AdUnitStatsSerializer : kotlinx.serialization.internal.GeneratedSerializer<AdUnitStats> {
    /**
     * Order must match element indices 0 to 7 in the descriptor and in deserialize; index 1 uses
     * AdSettingsSerializer and index 6 wraps the list in CopyOnWriteListSerializer.
     */
    override fun childSerializers(): Array<kotlinx.serialization.KSerializer<*>> = arrayOf(
        kotlinx.serialization.internal.StringSerializer,
        AdSettingsSerializer,
        AdSettingsItemSerializer,
        AdSettingsItemSerializer,
        kotlinx.serialization.internal.DoubleSerializer,
        kotlinx.serialization.internal.LongSerializer,
        CopyOnWriteListSerializer(SspStatsSerializer),
        kotlinx.serialization.internal.BooleanSerializer,
    )
    /**
     * The eight addElement calls fix element indices 0 to 7 in call order; marking each optional
     * means input may omit it, which the seen mask in deserialize accounts for.
     */
    override val descriptor: kotlinx.serialization.descriptors.SerialDescriptor =
        kotlinx.serialization.internal.PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.d3", this, 8).apply {
            addElement("a", isOptional = true)
            addElement("b", isOptional = true)
            addElement("c", isOptional = true)
            addElement("d", isOptional = true)
            addElement("e", isOptional = true)
            addElement("f", isOptional = true)
            addElement("g", isOptional = true)
            addElement("h", isOptional = true)
        }

    override fun serialize(
        encoder: kotlinx.serialization.encoding.Encoder,
        value: AdUnitStats,
    ) {
        val output = encoder.beginStructure(descriptor)
        // writeSelf writes against this same descriptor, so the indices it uses must match the
        // addElement order above.
        AdUnitStats.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }

    /**
     * The starting null and zero values of the locals never reach the result, because each one is
     * used only when its seen bit is set.
     */
    override fun deserialize(decoder: kotlinx.serialization.encoding.Decoder): AdUnitStats {
        val input = decoder.beginStructure(descriptor)
        var text: String? = null
        var settings: AdSettings? = null
        var firstItem: AdSettingsItem? = null
        var secondItem: AdSettingsItem? = null
        var doubleValue: Double = 0.0
        var longValue: Long = 0L
        var collection: AdUnitCollection<SspStats>? = null
        var flag: Boolean = false
        // Bit mask of the elements present in the input
        var seen = 0
        // decodeSequentially is true only when the format guarantees every element in index order,
        // so all eight are read directly and the mask becomes 0xFF, bits 0 to 7.
        if (input.decodeSequentially()) {
            text = input.decodeStringElement(descriptor, 0)
            settings = input.decodeSerializableElement(descriptor, 1, AdSettingsSerializer, null)
            firstItem = input.decodeSerializableElement(descriptor, 2, AdSettingsItemSerializer, null)
            secondItem = input.decodeSerializableElement(descriptor, 3, AdSettingsItemSerializer, null)
            doubleValue = input.decodeDoubleElement(descriptor, 4)
            longValue = input.decodeLongElement(descriptor, 5)
            collection = input.decodeSerializableElement(descriptor, 6, CopyOnWriteListSerializer(SspStatsSerializer), null)
            flag = input.decodeBooleanElement(descriptor, 7)
            seen = 0xFF
        } else {
            // Otherwise elements may come in any order or be missing, and decodeElementIndex
            // returns indices until DECODE_DONE ends the loop.
            while (true) {
                when (val index = input.decodeElementIndex(descriptor)) {
                    kotlinx.serialization.encoding.CompositeDecoder.DECODE_DONE -> break
                    0 -> {
                        text = input.decodeStringElement(descriptor, 0)
                        // Each index sets bit 1 shl index, so index 0 sets 0x1 and index 7 sets
                        // 0x80.
                        seen = seen or 0x1
                    }
                    1 -> {
                        // The value decoded so far is passed back in, so a repeated index hands
                        // the earlier result to the serializer instead of starting from null.
                        settings = input.decodeSerializableElement(descriptor, 1, AdSettingsSerializer, settings)
                        seen = seen or 0x2
                    }
                    2 -> {
                        firstItem = input.decodeSerializableElement(descriptor, 2, AdSettingsItemSerializer, firstItem)
                        seen = seen or 0x4
                    }
                    3 -> {
                        secondItem = input.decodeSerializableElement(descriptor, 3, AdSettingsItemSerializer, secondItem)
                        seen = seen or 0x8
                    }
                    4 -> {
                        doubleValue = input.decodeDoubleElement(descriptor, 4)
                        seen = seen or 0x10
                    }
                    5 -> {
                        longValue = input.decodeLongElement(descriptor, 5)
                        seen = seen or 0x20
                    }
                    6 -> {
                        // A new CopyOnWriteListSerializer is built at each use; it holds no state
                        // beyond its wrapped list serializer.
                        collection = input.decodeSerializableElement(descriptor, 6, CopyOnWriteListSerializer(SspStatsSerializer), collection)
                        seen = seen or 0x40
                    }
                    7 -> {
                        flag = input.decodeBooleanElement(descriptor, 7)
                        seen = seen or 0x80
                    }
                    else -> throw kotlinx.serialization.UnknownFieldException(index)
                }
            }
        }
        // endStructure runs after either path so the decoder can finish the structure before the
        // object is built.
        input.endStructure(descriptor)
        // Elements missing from the input keep the class defaults
        val defaults = AdUnitStats()
        // The non-null assertions run only when a bit is set, and a bit is set only right after
        // its variable was assigned. For example, input holding only e and h gives seen = 0x90, so
        // e and h come from the input and the other six come from defaults.
        return AdUnitStats(
            a = if ((seen and 0x1) != 0) text!! else defaults.a,
            b = if ((seen and 0x2) != 0) settings!! else defaults.b,
            c = if ((seen and 0x4) != 0) firstItem!! else defaults.c,
            d = if ((seen and 0x8) != 0) secondItem!! else defaults.d,
            e = if ((seen and 0x10) != 0) doubleValue else defaults.e,
            f = if ((seen and 0x20) != 0) longValue else defaults.f,
            g = if ((seen and 0x40) != 0) collection!! else defaults.g,
            h = if ((seen and 0x80) != 0) flag else defaults.h,
        )
    }
}
