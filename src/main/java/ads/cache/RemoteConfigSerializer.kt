/*
 * Converts RemoteConfig to and from kotlinx.serialization formats as one structure of 40 optional
 * elements: booleans, longs, ints, doubles, strings, string lists and one list of ad units. The
 * descriptor fixes every element's name and index, and childSerializers gives the serializer for
 * each index. deserialize keeps one local per element plus two Int masks of which indices arrived:
 * seen0 for 0..31 and seen1 for 32..39. Decoding either reads all 40 elements in index order or
 * loops over the indices the decoder reports. It then closes the structure and passes both masks,
 * the 40 values and a null marker to RemoteConfig's constructor, while encoding goes through
 * RemoteConfig's write$Self.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ads.cache

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.DoubleSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.IntSerializer
import kotlinx.serialization.internal.LongSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import tech.jalvalor.core_sdk.core.RemoteConfig

/**
 * Built on kotlinx.serialization internals (GeneratedSerializer, PluginGeneratedSerialDescriptor),
 * so it depends on the opt-ins here and the file-level suppressions.
 */
@OptIn(ExperimentalSerializationApi::class, InternalSerializationApi::class)
object RemoteConfigSerializer : GeneratedSerializer<RemoteConfig> {

    /**
     * elementsCount must equal the number of addElement calls below (40). Each call's position is
     * that element's index, which every other part of this object relies on.
     */
    override val descriptor: kotlinx.serialization.descriptors.SerialDescriptor = PluginGeneratedSerialDescriptor(
        serialName = "tech.jalvalor.core_sdk.core.g3",
        generatedSerializer = this,
        elementsCount = 40,
    ).apply {
        // These names are the keys in encoded data, so renaming one stops older stored data from
        // reading that element. Element i is named by the i-th call here, typed by
        // childSerializers()[i], read with index = i below, and tracked by bit i of seen0 (i < 32)
        // or bit i - 32 of seen1.
        addElement(name = "a", isOptional = true)
        // Index 1 is the only element typed as a list of AdUnit. It is read into unitIds with a
        // fresh CopyOnWriteListSerializer over AdUnitInfoSerializer, not with the shared
        // string-list instance.
        addElement(name = "b", isOptional = true)
        addElement(name = "c", isOptional = true)
        addElement(name = "d", isOptional = true)
        addElement(name = "e", isOptional = true)
        addElement(name = "f", isOptional = true)
        addElement(name = "g", isOptional = true)
        addElement(name = "h", isOptional = true)
        addElement(name = "i", isOptional = true)
        addElement(name = "j", isOptional = true)
        addElement(name = "k", isOptional = true)
        addElement(name = "l", isOptional = true)
        addElement(name = "m", isOptional = true)
        addElement(name = "n", isOptional = true)
        addElement(name = "o", isOptional = true)
        addElement(name = "p", isOptional = true)
        addElement(name = "q", isOptional = true)
        addElement(name = "r", isOptional = true)
        addElement(name = "s", isOptional = true)
        addElement(name = "t", isOptional = true)
        addElement(name = "u", isOptional = true)
        // Index 21 is named "w". The names go from "u" at index 20 straight to "w", with no "v",
        // so from here on a name's place in the alphabet no longer gives its index. "w" (21) is
        // read into isOmsdkEnabled, "x" (22) into omsdkUrl and "y" (23) into
        // omsdkValueCustomReferenceData.
        addElement(name = "w", isOptional = true)
        addElement(name = "x", isOptional = true)
        addElement(name = "y", isOptional = true)
        addElement(name = "z", isOptional = true)
        // Index 25 carries the first two-letter name. Names "aa" to "ao" cover indices 25 to 39,
        // so "aa" is allnetFlag and "ao" is staleAdTtl.
        addElement(name = "aa", isOptional = true)
        addElement(name = "ab", isOptional = true)
        addElement(name = "ac", isOptional = true)
        addElement(name = "ad", isOptional = true)
        addElement(name = "ae", isOptional = true)
        addElement(name = "af", isOptional = true)
        // "ag" is index 31, the last element tracked by seen0.
        addElement(name = "ag", isOptional = true)
        // "ah" is index 32, the first element tracked by seen1 (bit 0x1).
        addElement(name = "ah", isOptional = true)
        // "ai" is index 33. It is read into showUseWaitBid and tracked by bit 0x2 of seen1.
        addElement(name = "ai", isOptional = true)
        addElement(name = "aj", isOptional = true)
        addElement(name = "ak", isOptional = true)
        addElement(name = "al", isOptional = true)
        addElement(name = "am", isOptional = true)
        addElement(name = "an", isOptional = true)
        // "ao" is index 39, bit 0x80 of seen1. Adding a 41st element needs elementsCount 41, a new
        // childSerializers entry, both decode branches, bit 0x100 in seen1 and 0x1FF in the
        // sequential branch.
        addElement(name = "ao", isOptional = true)
    }

    /**
     * One instance is shared by the five string-list elements at indices 3, 27, 34, 35 and 38.
     */
    private val stringListSerializer = CopyOnWriteListSerializer(
        elementSerializer = StringSerializer,
    )

    /**
     * Entry i is the serializer for element i, and it must agree with the decode call used for
     * that index. For example, entry 7 is DoubleSerializer and index 7 is read with
     * decodeDoubleElement; entry 1 is the only list of AdUnit.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        BooleanSerializer,
        CopyOnWriteListSerializer(elementSerializer = AdUnitInfoSerializer),
        LongSerializer,
        stringListSerializer,
        LongSerializer,
        BooleanSerializer,
        BooleanSerializer,
        DoubleSerializer,
        IntSerializer,
        StringSerializer,
        IntSerializer,
        IntSerializer,
        BooleanSerializer,
        IntSerializer,
        BooleanSerializer,
        StringSerializer,
        LongSerializer,
        StringSerializer,
        StringSerializer,
        IntSerializer,
        DoubleSerializer,
        BooleanSerializer,
        StringSerializer,
        IntSerializer,
        BooleanSerializer,
        BooleanSerializer,
        BooleanSerializer,
        stringListSerializer,
        IntSerializer,
        IntSerializer,
        IntSerializer,
        IntSerializer,
        IntSerializer,
        IntSerializer,
        stringListSerializer,
        stringListSerializer,
        IntSerializer,
        IntSerializer,
        stringListSerializer,
        IntSerializer,
    )

    /**
     * The casts in the result are unchecked. They hold because each list local is only ever filled
     * by the deserializer for its own index.
     */
    @Suppress("UNCHECKED_CAST")
    override fun deserialize(decoder: Decoder): RemoteConfig {

        // Opened here and closed by endStructure after all elements are read. Every exit that
        // returns a value passes through both.
        val compositeDecoder = decoder.beginStructure(descriptor)

        // Bit masks of the elements present in the input: elements 0..31 and 32..39.
        var seen0 = 0
        // A second mask is needed because 40 presence bits do not fit in one 32-bit Int. Only its
        // low 8 bits are ever set.
        var seen1 = 0

        // Starting values only fill constructor slots for elements not in the input. Which slots
        // count as given is decided by the mask bits, not by these values. An element that is
        // present with false, 0 or "" still sets its bit.
        var isEnabled = false
        // List locals are Any? because they also serve as previousValue in the loop. Each stays
        // null when its element is absent and is cast back when building the result.
        var unitIds: Any? = null
        // Number locals start at zero in their own type (0L, 0.0 or 0), so each can be passed
        // straight into its constructor slot with no cast or null check.
        var expirationTimestamp = 0L
        // placementIds stays null when "d" is absent. The cast in the result passes that null
        // through unchanged, since casting null to a nullable type cannot fail.
        var placementIds: Any? = null
        var maxTtl = 0L
        var isHighCpmCacheEnabled = false
        var honorAllBids = false
        var bidMultiplier = 0.0
        var waitBid = 0
        // String locals start as "" and keep the type String, so unlike the six list locals they
        // need no cast when the result is built.
        var kmpPrefix = ""
        var prefillDownloadThreads = 0
        var cacheDownloadThreads = 0
        var impressionBasedTrimming = false
        var impressionsPerTrim = 0
        var isEventReportingEnabled = false
        var eventReportingLevel = ""
        var defaultMinPrice = 0L
        var hostUrl = ""
        var configUrl = ""
        var cacheTimeoutMs = 0
        var floorPriceMultiplier = 0.0
        var isOmsdkEnabled = false
        var omsdkUrl = ""
        var omsdkValueCustomReferenceData = 0
        var isOmsdkVideoEventsEnabled = false
        var allnetFlag = false
        var dynamicWaitbid = false
        var rewardSupport: Any? = null
        var minVideoPlayTime = 0
        var mustCheckGoodPlacement = 0
        var allBid = 0
        var hbMaxAge = 0
        var overrideHbPrefix = 0
        var showUseWaitBid = 0
        var rtbConnectorsMapping: Any? = null
        var unitIdFirstMapping: Any? = null
        var webViewUrl = 0
        var fillConnectorsExclude = 0
        var placementTtlMapping: Any? = null
        // staleAdTtl is the last of the 40 locals, one per element. That count matches the 40
        // descriptor entries and the 40 value arguments of the constructor call.
        var staleAdTtl = 0

        // With no index lookup in this branch, the calls below must run 0..39 with no gap or
        // reorder. The format has promised every element is present in that order.
        if (compositeDecoder.decodeSequentially()) {
            // All elements come in declaration order.
            isEnabled = compositeDecoder.decodeBooleanElement(
                descriptor = descriptor,
                index = 0,
            )
            // This builds its own list serializer rather than reusing one. The element serializer
            // must stay AdUnitInfoSerializer to match childSerializers()[1].
            unitIds = compositeDecoder.decodeSerializableElement(
                descriptor = descriptor,
                index = 1,
                deserializer = CopyOnWriteListSerializer(elementSerializer = AdUnitInfoSerializer),
                previousValue = null,
            )
            // Index 2 uses decodeLongElement to agree with LongSerializer at
            // childSerializers()[2]. Every read below likewise uses the decode call that matches
            // its entry there.
            expirationTimestamp = compositeDecoder.decodeLongElement(
                descriptor = descriptor,
                index = 2,
            )
            // This is the first of five reads through the shared stringListSerializer. The other
            // four are at indices 27, 34, 35 and 38, and all five must keep using that serializer
            // to match childSerializers.
            placementIds = compositeDecoder.decodeSerializableElement(
                descriptor = descriptor,
                index = 3,
                deserializer = stringListSerializer,
                previousValue = null,
            )
            maxTtl = compositeDecoder.decodeLongElement(
                descriptor = descriptor,
                index = 4,
            )
            isHighCpmCacheEnabled = compositeDecoder.decodeBooleanElement(
                descriptor = descriptor,
                index = 5,
            )
            honorAllBids = compositeDecoder.decodeBooleanElement(
                descriptor = descriptor,
                index = 6,
            )
            bidMultiplier = compositeDecoder.decodeDoubleElement(
                descriptor = descriptor,
                index = 7,
            )
            // waitBid at index 8 is an Int, while maxTtl at index 4 and defaultMinPrice at index
            // 16 are Longs. The decode call follows the element's entry in childSerializers, not
            // its name.
            waitBid = compositeDecoder.decodeIntElement(
                descriptor = descriptor,
                index = 8,
            )
            // kmpPrefix at index 9 is the first string read. decodeStringElement returns a String,
            // so in this branch the "" start value is always replaced.
            kmpPrefix = compositeDecoder.decodeStringElement(
                descriptor = descriptor,
                index = 9,
            )
            prefillDownloadThreads = compositeDecoder.decodeIntElement(
                descriptor = descriptor,
                index = 10,
            )
            cacheDownloadThreads = compositeDecoder.decodeIntElement(
                descriptor = descriptor,
                index = 11,
            )
            impressionBasedTrimming = compositeDecoder.decodeBooleanElement(
                descriptor = descriptor,
                index = 12,
            )
            impressionsPerTrim = compositeDecoder.decodeIntElement(
                descriptor = descriptor,
                index = 13,
            )
            isEventReportingEnabled = compositeDecoder.decodeBooleanElement(
                descriptor = descriptor,
                index = 14,
            )
            eventReportingLevel = compositeDecoder.decodeStringElement(
                descriptor = descriptor,
                index = 15,
            )
            defaultMinPrice = compositeDecoder.decodeLongElement(
                descriptor = descriptor,
                index = 16,
            )
            hostUrl = compositeDecoder.decodeStringElement(
                descriptor = descriptor,
                index = 17,
            )
            configUrl = compositeDecoder.decodeStringElement(
                descriptor = descriptor,
                index = 18,
            )
            cacheTimeoutMs = compositeDecoder.decodeIntElement(
                descriptor = descriptor,
                index = 19,
            )
            floorPriceMultiplier = compositeDecoder.decodeDoubleElement(
                descriptor = descriptor,
                index = 20,
            )
            isOmsdkEnabled = compositeDecoder.decodeBooleanElement(
                descriptor = descriptor,
                index = 21,
            )
            omsdkUrl = compositeDecoder.decodeStringElement(
                descriptor = descriptor,
                index = 22,
            )
            omsdkValueCustomReferenceData = compositeDecoder.decodeIntElement(
                descriptor = descriptor,
                index = 23,
            )
            isOmsdkVideoEventsEnabled = compositeDecoder.decodeBooleanElement(
                descriptor = descriptor,
                index = 24,
            )
            allnetFlag = compositeDecoder.decodeBooleanElement(
                descriptor = descriptor,
                index = 25,
            )
            dynamicWaitbid = compositeDecoder.decodeBooleanElement(
                descriptor = descriptor,
                index = 26,
            )
            // Index 27 ("ac") is the second string list, and it matches stringListSerializer at
            // childSerializers()[27].
            rewardSupport = compositeDecoder.decodeSerializableElement(
                descriptor = descriptor,
                index = 27,
                deserializer = stringListSerializer,
                previousValue = null,
            )
            minVideoPlayTime = compositeDecoder.decodeIntElement(
                descriptor = descriptor,
                index = 28,
            )
            mustCheckGoodPlacement = compositeDecoder.decodeIntElement(
                descriptor = descriptor,
                index = 29,
            )
            allBid = compositeDecoder.decodeIntElement(
                descriptor = descriptor,
                index = 30,
            )
            hbMaxAge = compositeDecoder.decodeIntElement(
                descriptor = descriptor,
                index = 31,
            )
            // Index 32 is read in the same straight run as 0..31. Only its presence bit lives in
            // seen1, and the run goes on with no break at the mask boundary.
            overrideHbPrefix = compositeDecoder.decodeIntElement(
                descriptor = descriptor,
                index = 32,
            )
            showUseWaitBid = compositeDecoder.decodeIntElement(
                descriptor = descriptor,
                index = 33,
            )
            // Indices 34 and 35 ("aj" and "ak") are back-to-back string lists. Both reads use the
            // shared instance and must stay in this order.
            rtbConnectorsMapping = compositeDecoder.decodeSerializableElement(
                descriptor = descriptor,
                index = 34,
                deserializer = stringListSerializer,
                previousValue = null,
            )
            unitIdFirstMapping = compositeDecoder.decodeSerializableElement(
                descriptor = descriptor,
                index = 35,
                deserializer = stringListSerializer,
                previousValue = null,
            )
            webViewUrl = compositeDecoder.decodeIntElement(
                descriptor = descriptor,
                index = 36,
            )
            fillConnectorsExclude = compositeDecoder.decodeIntElement(
                descriptor = descriptor,
                index = 37,
            )
            // Index 38 ("an") is the last string list, and its read still comes before staleAdTtl
            // at 39, keeping the order unbroken.
            placementTtlMapping = compositeDecoder.decodeSerializableElement(
                descriptor = descriptor,
                index = 38,
                deserializer = stringListSerializer,
                previousValue = null,
            )
            // This is the 40th and last read. Once indices 0..39 have all been read, the structure
            // has been consumed, and both masks are set to all-present right after.
            staleAdTtl = compositeDecoder.decodeIntElement(
                descriptor = descriptor,
                index = 39,
            )
            // -1 sets all 32 bits, one for each of elements 0..31, since every element was read.
            seen0 = -1
            // 0xFF is 2^8 - 1, the bits for the eight elements 32..39. It is what the loop branch
            // ends with when all of them are present.
            seen1 = 0xFF
        } else {
            // The label lets the -1 case leave the while loop from inside when. Each pass reads
            // one element and sets one bit, so the masks record exactly the indices seen. For
            // input holding only "a", "h" and "ai" (indices 0, 7 and 33), the loop ends with seen0
            // = 0x81 and seen1 = 0x2, and every other local keeps its start value. If all 40
            // elements arrive, seen0 becomes -1 and seen1 becomes 0xFF, the same masks the
            // sequential branch sets.
            loop@ while (true) {
                // Elements may arrive in any order or be missing. -1 means the structure has
                // ended, and any index outside 0..39 is rejected with UnknownFieldException.
                when (val index = compositeDecoder.decodeElementIndex(descriptor)) {
                    -1 -> break@loop

                    // Each case pairs one read with one bit, so a value and its presence bit are
                    // always set together. Moving a read into another case would mark the wrong
                    // element as present.
                    0 -> {
                        isEnabled = compositeDecoder.decodeBooleanElement(
                            descriptor = descriptor,
                            index = 0,
                        )
                        // Bit 0 belongs to element 0. A false read here sets the bit just as true
                        // does.
                        seen0 = seen0 or 0x1
                    }

                    1 -> {
                        // If the same element appears twice, the list decoded so far is passed
                        // back as previousValue. What happens to it is up to the list serializer.
                        // The sequential branch passes null because each element comes only once
                        // there.
                        unitIds = compositeDecoder.decodeSerializableElement(
                            descriptor = descriptor,
                            index = 1,
                            deserializer = CopyOnWriteListSerializer(elementSerializer = AdUnitInfoSerializer),
                            previousValue = unitIds,
                        )
                        // 0x2 is 1 shl 1, element 1's bit, and it is set only after the list read
                        // returns.
                        seen0 = seen0 or 0x2
                    }

                    2 -> {
                        // expirationTimestamp is read with decodeLongElement, the same call the
                        // sequential branch uses for index 2. The two branches must use the same
                        // decode call for each index.
                        expirationTimestamp = compositeDecoder.decodeLongElement(
                            descriptor = descriptor,
                            index = 2,
                        )
                        seen0 = seen0 or 0x4
                    }

                    3 -> {
                        placementIds = compositeDecoder.decodeSerializableElement(
                            descriptor = descriptor,
                            index = 3,
                            deserializer = stringListSerializer,
                            previousValue = placementIds,
                        )
                        // 0x8 is 1 shl 3, for "d", placementIds.
                        seen0 = seen0 or 0x8
                    }

                    4 -> {
                        maxTtl = compositeDecoder.decodeLongElement(
                            descriptor = descriptor,
                            index = 4,
                        )
                        seen0 = seen0 or 0x10
                    }

                    5 -> {
                        isHighCpmCacheEnabled = compositeDecoder.decodeBooleanElement(
                            descriptor = descriptor,
                            index = 5,
                        )
                        seen0 = seen0 or 0x20
                    }

                    6 -> {
                        honorAllBids = compositeDecoder.decodeBooleanElement(
                            descriptor = descriptor,
                            index = 6,
                        )
                        seen0 = seen0 or 0x40
                    }

                    7 -> {
                        bidMultiplier = compositeDecoder.decodeDoubleElement(
                            descriptor = descriptor,
                            index = 7,
                        )
                        seen0 = seen0 or 0x80
                    }

                    8 -> {
                        waitBid = compositeDecoder.decodeIntElement(
                            descriptor = descriptor,
                            index = 8,
                        )
                        // 0x100 is 1 shl 8. Element 8 is "i" and carries waitBid.
                        seen0 = seen0 or 0x100
                    }

                    9 -> {
                        kmpPrefix = compositeDecoder.decodeStringElement(
                            descriptor = descriptor,
                            index = 9,
                        )
                        seen0 = seen0 or 0x200
                    }

                    10 -> {
                        prefillDownloadThreads = compositeDecoder.decodeIntElement(
                            descriptor = descriptor,
                            index = 10,
                        )
                        // 0x400 is 1 shl 10, for "k", prefillDownloadThreads.
                        seen0 = seen0 or 0x400
                    }

                    11 -> {
                        cacheDownloadThreads = compositeDecoder.decodeIntElement(
                            descriptor = descriptor,
                            index = 11,
                        )
                        seen0 = seen0 or 0x800
                    }

                    12 -> {
                        impressionBasedTrimming = compositeDecoder.decodeBooleanElement(
                            descriptor = descriptor,
                            index = 12,
                        )
                        seen0 = seen0 or 0x1000
                    }

                    13 -> {
                        impressionsPerTrim = compositeDecoder.decodeIntElement(
                            descriptor = descriptor,
                            index = 13,
                        )
                        seen0 = seen0 or 0x2000
                    }

                    14 -> {
                        isEventReportingEnabled = compositeDecoder.decodeBooleanElement(
                            descriptor = descriptor,
                            index = 14,
                        )
                        seen0 = seen0 or 0x4000
                    }

                    15 -> {
                        eventReportingLevel = compositeDecoder.decodeStringElement(
                            descriptor = descriptor,
                            index = 15,
                        )
                        seen0 = seen0 or 0x8000
                    }

                    16 -> {
                        defaultMinPrice = compositeDecoder.decodeLongElement(
                            descriptor = descriptor,
                            index = 16,
                        )
                        // 0x10000 is 1 shl 16, the first bit above the low 16. Element 16 is "q",
                        // defaultMinPrice.
                        seen0 = seen0 or 0x10000
                    }

                    17 -> {
                        hostUrl = compositeDecoder.decodeStringElement(
                            descriptor = descriptor,
                            index = 17,
                        )
                        seen0 = seen0 or 0x20000
                    }

                    18 -> {
                        configUrl = compositeDecoder.decodeStringElement(
                            descriptor = descriptor,
                            index = 18,
                        )
                        seen0 = seen0 or 0x40000
                    }

                    19 -> {
                        cacheTimeoutMs = compositeDecoder.decodeIntElement(
                            descriptor = descriptor,
                            index = 19,
                        )
                        seen0 = seen0 or 0x80000
                    }

                    20 -> {
                        floorPriceMultiplier = compositeDecoder.decodeDoubleElement(
                            descriptor = descriptor,
                            index = 20,
                        )
                        // 0x100000 is 1 shl 20, for "u", floorPriceMultiplier. "u" is the last
                        // name before the sequence skips "v".
                        seen0 = seen0 or 0x100000
                    }

                    21 -> {
                        isOmsdkEnabled = compositeDecoder.decodeBooleanElement(
                            descriptor = descriptor,
                            index = 21,
                        )
                        seen0 = seen0 or 0x200000
                    }

                    22 -> {
                        omsdkUrl = compositeDecoder.decodeStringElement(
                            descriptor = descriptor,
                            index = 22,
                        )
                        seen0 = seen0 or 0x400000
                    }

                    23 -> {
                        omsdkValueCustomReferenceData = compositeDecoder.decodeIntElement(
                            descriptor = descriptor,
                            index = 23,
                        )
                        seen0 = seen0 or 0x800000
                    }

                    24 -> {
                        isOmsdkVideoEventsEnabled = compositeDecoder.decodeBooleanElement(
                            descriptor = descriptor,
                            index = 24,
                        )
                        // 0x1000000 is 1 shl 24. Element 24 is "z" because no element is named
                        // "v", and it carries isOmsdkVideoEventsEnabled.
                        seen0 = seen0 or 0x1000000
                    }

                    25 -> {
                        allnetFlag = compositeDecoder.decodeBooleanElement(
                            descriptor = descriptor,
                            index = 25,
                        )
                        seen0 = seen0 or 0x2000000
                    }

                    26 -> {
                        dynamicWaitbid = compositeDecoder.decodeBooleanElement(
                            descriptor = descriptor,
                            index = 26,
                        )
                        seen0 = seen0 or 0x4000000
                    }

                    27 -> {
                        rewardSupport = compositeDecoder.decodeSerializableElement(
                            descriptor = descriptor,
                            index = 27,
                            deserializer = stringListSerializer,
                            previousValue = rewardSupport,
                        )
                        // 0x8000000 is 1 shl 27, for "ac", the rewardSupport list.
                        seen0 = seen0 or 0x8000000
                    }

                    28 -> {
                        minVideoPlayTime = compositeDecoder.decodeIntElement(
                            descriptor = descriptor,
                            index = 28,
                        )
                        // 0x10000000 is 1 shl 28, for "ad", minVideoPlayTime.
                        seen0 = seen0 or 0x10000000
                    }

                    29 -> {
                        mustCheckGoodPlacement = compositeDecoder.decodeIntElement(
                            descriptor = descriptor,
                            index = 29,
                        )
                        seen0 = seen0 or 0x20000000
                    }

                    30 -> {
                        allBid = compositeDecoder.decodeIntElement(
                            descriptor = descriptor,
                            index = 30,
                        )
                        // 0x40000000 is 1 shl 30, the highest bit that still leaves seen0
                        // positive. Only element 31 uses the bit above it.
                        seen0 = seen0 or 0x40000000
                    }

                    31 -> {
                        hbMaxAge = compositeDecoder.decodeIntElement(
                            descriptor = descriptor,
                            index = 31,
                        )
                        // Int.MIN_VALUE is 1 shl 31, the bit for element 31. It is the sign bit,
                        // so seen0 turns negative once element 31 is present.
                        seen0 = seen0 or Int.MIN_VALUE
                    }

                    // This is the first index beyond the 32 bits of seen0. Cases 32..39 change
                    // only seen1, so a structure holding only these elements ends the loop with
                    // seen0 still 0.
                    32 -> {
                        overrideHbPrefix = compositeDecoder.decodeIntElement(
                            descriptor = descriptor,
                            index = 32,
                        )
                        // Bits in seen1 restart at 0: element i sets 1 shl (i - 32), so element 32
                        // sets 0x1.
                        seen1 = seen1 or 0x1
                    }

                    33 -> {
                        showUseWaitBid = compositeDecoder.decodeIntElement(
                            descriptor = descriptor,
                            index = 33,
                        )
                        seen1 = seen1 or 0x2
                    }

                    34 -> {
                        rtbConnectorsMapping = compositeDecoder.decodeSerializableElement(
                            descriptor = descriptor,
                            index = 34,
                            deserializer = stringListSerializer,
                            previousValue = rtbConnectorsMapping,
                        )
                        // 0x4 is 1 shl (34 - 32), for "aj", the rtbConnectorsMapping list.
                        seen1 = seen1 or 0x4
                    }

                    35 -> {
                        unitIdFirstMapping = compositeDecoder.decodeSerializableElement(
                            descriptor = descriptor,
                            index = 35,
                            deserializer = stringListSerializer,
                            previousValue = unitIdFirstMapping,
                        )
                        seen1 = seen1 or 0x8
                    }

                    36 -> {
                        webViewUrl = compositeDecoder.decodeIntElement(
                            descriptor = descriptor,
                            index = 36,
                        )
                        // 0x10 is 1 shl (36 - 32), for "al", webViewUrl.
                        seen1 = seen1 or 0x10
                    }

                    37 -> {
                        fillConnectorsExclude = compositeDecoder.decodeIntElement(
                            descriptor = descriptor,
                            index = 37,
                        )
                        // 0x20 is 1 shl (37 - 32), for "am", fillConnectorsExclude.
                        seen1 = seen1 or 0x20
                    }

                    38 -> {
                        placementTtlMapping = compositeDecoder.decodeSerializableElement(
                            descriptor = descriptor,
                            index = 38,
                            deserializer = stringListSerializer,
                            previousValue = placementTtlMapping,
                        )
                        // 0x40 is 1 shl (38 - 32), for "an", the last of the string-list elements.
                        seen1 = seen1 or 0x40
                    }

                    39 -> {
                        // staleAdTtl is element "ao", the last index. There is no case past 39, so
                        // any higher index reaches the else branch.
                        staleAdTtl = compositeDecoder.decodeIntElement(
                            descriptor = descriptor,
                            index = 39,
                        )
                        // 0x80 is 1 shl 7, the highest bit used in seen1.
                        seen1 = seen1 or 0x80
                    }

                    else -> throw UnknownFieldException(
                        index = index,
                    )

                }
            }
        }

        // Called only after the loop has seen the end marker, or after all 40 sequential reads,
        // and before the result is built.
        compositeDecoder.endStructure(descriptor = descriptor)

        // Elements missing from the input take the class defaults, chosen by the seen masks.
        return RemoteConfig(
            seen0,
            seen1,
            isEnabled = isEnabled,
            unitIds = unitIds as CopyOnWriteList<AdUnit>?,
            expirationTimestamp = expirationTimestamp,
            placementIds = placementIds as CopyOnWriteList<String>?,
            maxTtl = maxTtl,
            isHighCpmCacheEnabled = isHighCpmCacheEnabled,
            honorAllBids = honorAllBids,
            bidMultiplier = bidMultiplier,
            waitBid = waitBid,
            kmpPrefix = kmpPrefix,
            prefillDownloadThreads = prefillDownloadThreads,
            cacheDownloadThreads = cacheDownloadThreads,
            impressionBasedTrimming = impressionBasedTrimming,
            impressionsPerTrim = impressionsPerTrim,
            isEventReportingEnabled = isEventReportingEnabled,
            eventReportingLevel = eventReportingLevel,
            defaultMinPrice = defaultMinPrice,
            hostUrl = hostUrl,
            configUrl = configUrl,
            cacheTimeoutMs = cacheTimeoutMs,
            floorPriceMultiplier = floorPriceMultiplier,
            isOmsdkEnabled = isOmsdkEnabled,
            omsdkUrl = omsdkUrl,
            omsdkValueCustomReferenceData = omsdkValueCustomReferenceData,
            isOmsdkVideoEventsEnabled = isOmsdkVideoEventsEnabled,
            allnetFlag = allnetFlag,
            dynamicWaitbid = dynamicWaitbid,
            rewardSupport = rewardSupport as CopyOnWriteList<String>?,
            minVideoPlayTime = minVideoPlayTime,
            mustCheckGoodPlacement = mustCheckGoodPlacement,
            allBid = allBid,
            hbMaxAge = hbMaxAge,
            overrideHbPrefix = overrideHbPrefix,
            showUseWaitBid = showUseWaitBid,
            rtbConnectorsMapping = rtbConnectorsMapping as CopyOnWriteList<String>?,
            unitIdFirstMapping = unitIdFirstMapping as CopyOnWriteList<String>?,
            webViewUrl = webViewUrl,
            fillConnectorsExclude = fillConnectorsExclude,
            placementTtlMapping = placementTtlMapping as CopyOnWriteList<String>?,
            staleAdTtl = staleAdTtl,
            serializationConstructorMarker = null,
        )
    }

    /**
     * Writing is delegated to RemoteConfig's write$Self with this same descriptor, so output uses
     * the names and indices that deserialize reads. Which elements it omits is decided there, not
     * here.
     */
    override fun serialize(encoder: Encoder, value: RemoteConfig) {
        // Uses the same descriptor as deserialize, so the element names and indices written are
        // the ones the read path expects.
        val compositeEncoder = encoder.beginStructure(descriptor)
        // write$Self receives the already opened structure and writes RemoteConfig's elements into
        // it. The named arguments bind value, encoder and descriptor to their parameters whatever
        // order they are listed in.
        RemoteConfig.`write$Self`(
            self = value,
            output = compositeEncoder,
            serialDesc = descriptor
        )
        // Must come after write$Self so that every written element falls inside the structure.
        // Without it, a format such as JSON would leave the object unclosed.
        compositeEncoder.endStructure(descriptor = descriptor)
    }

}
