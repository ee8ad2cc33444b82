/*
 * Reads and writes SspStats as eight optional elements named a through h. Their types are a
 * String, two AdSettings, two AdSettingsItem values, a Double, a Long and a Boolean. The nested
 * values are read through AdSettingsSerializer and AdSettingsItemSerializer with
 * decodeSerializableElement. deserialize fills local variables either sequentially or by an
 * index-driven loop, building a bit mask of elements read. It then passes the mask and values to
 * SspStats's constructor. serialize brackets SspStats's static write$Self with beginStructure and
 * endStructure.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ads.cache

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.DoubleSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.LongSerializer
import kotlinx.serialization.internal.StringSerializer
import tech.jalvalor.core_sdk.core.AdSettings
import tech.jalvalor.core_sdk.core.AdSettingsItem
import tech.jalvalor.core_sdk.core.SspStats

/**
 * Serializer for [SspStats]
 * */
object SspStatsSerializer : GeneratedSerializer<SspStats> {

    /**
     * The count 8 must match the addElement calls. Element order here fixes the indices used in
     * childSerializers and deserialize.
     */
    private val desc = PluginGeneratedSerialDescriptor(
        "tech.jalvalor.core_sdk.core.d6", this, 8
    ).apply {
        // Marking every element optional (true) lets input omit any of them.
        addElement("a", true)
        addElement("b", true)
        addElement("c", true)
        addElement("d", true)
        addElement("e", true)
        addElement("f", true)
        addElement("g", true)
        addElement("h", true)
    }

    override val descriptor: SerialDescriptor = desc

    /**
     * Entries follow element index: 0 String, 1 and 2 AdSettings, 3 and 4 AdSettingsItem, 5
     * Double, 6 Long, 7 Boolean.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            StringSerializer,
            AdSettingsSerializer,
            AdSettingsSerializer,
            AdSettingsItemSerializer,
            AdSettingsItemSerializer,
            DoubleSerializer,
            LongSerializer,
            BooleanSerializer
        )
    }

    override fun deserialize(decoder: Decoder): SspStats {
        val dec = decoder.beginStructure(descriptor)

        // These starting values are what SspStats receives for elements absent from the input:
        // null for the String and nested objects, 0.0, 0 and false for the rest.
        var sspName: String? = null
        var loadTime: AdSettings? = null
        var failTime: AdSettings? = null
        var metrics: AdSettingsItem? = null
        var inHouseCounts: AdSettingsItem? = null
        var revenue = 0.0
        var revenueCount = 0L
        var isSynced = false
        // bit mask of the elements that were read
        var seen = 0

        // A sequential decoder supplies all eight elements in index order. Nested elements get
        // null as their previous value, and seen becomes 255.
        if (dec.decodeSequentially()) {
            sspName = dec.decodeStringElement(descriptor, 0)
            loadTime = dec.decodeSerializableElement(descriptor, 1, AdSettingsSerializer, null)
            failTime = dec.decodeSerializableElement(descriptor, 2, AdSettingsSerializer, null)
            metrics = dec.decodeSerializableElement(descriptor, 3, AdSettingsItemSerializer, null)
            inHouseCounts = dec.decodeSerializableElement(descriptor, 4, AdSettingsItemSerializer, null)
            revenue = dec.decodeDoubleElement(descriptor, 5)
            revenueCount = dec.decodeLongElement(descriptor, 6)
            isSynced = dec.decodeBooleanElement(descriptor, 7)
            seen = 255
        } else {
            var loop = true

            while (loop) {
                // Each element index n sets bit n. Input with only revenue and isSynced gives seen
                // = 0x20 or 0x80 = 0xA0 (160), leaving sspName and the nested objects null. Index
                // -1 ends the loop, and any other unknown index throws UnknownFieldException.
                when (val idx = dec.decodeElementIndex(descriptor)) {
                    -1 -> loop = false
                    0 -> {
                        sspName = dec.decodeStringElement(descriptor, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        // The value read so far, null on first sight, is passed as the previous
                        // value for this element.
                        loadTime = dec.decodeSerializableElement(descriptor, 1, AdSettingsSerializer, loadTime)
                        seen = seen or 2
                    }
                    2 -> {
                        failTime = dec.decodeSerializableElement(descriptor, 2, AdSettingsSerializer, failTime)
                        seen = seen or 4
                    }
                    3 -> {
                        metrics = dec.decodeSerializableElement(descriptor, 3, AdSettingsItemSerializer, metrics)
                        seen = seen or 8
                    }
                    4 -> {
                        inHouseCounts = dec.decodeSerializableElement(descriptor, 4, AdSettingsItemSerializer, inHouseCounts)
                        seen = seen or 0x10
                    }
                    5 -> {
                        revenue = dec.decodeDoubleElement(descriptor, 5)
                        seen = seen or 0x20
                    }
                    6 -> {
                        revenueCount = dec.decodeLongElement(descriptor, 6)
                        seen = seen or 0x40
                    }
                    7 -> {
                        isSynced = dec.decodeBooleanElement(descriptor, 7)
                        seen = seen or 0x80
                    }
                    else -> throw UnknownFieldException(idx)
                }
            }
        }

        // The structure is closed before SspStats is built, so the decoder finishes reading it.
        dec.endStructure(descriptor)
        return SspStats(seen, sspName, loadTime, failTime, metrics, inHouseCounts, revenue, revenueCount, isSynced, null)
    }

    /**
     * The same descriptor is used to begin and end the structure around write$Self, matching the
     * one used for reading.
     */
    override fun serialize(encoder: Encoder, value: SspStats) {
        val enc = encoder.beginStructure(descriptor)
        SspStats.`write$Self`(value, enc, descriptor)
        enc.endStructure(descriptor)
    }
}
