/*
 * Converts DeviceExtensions values to and from any kotlinx.serialization format through a single
 * hand-written serializer object. The descriptor declares 59 optional elements, and
 * childSerializers gives each element's type at the same index. deserialize reads the elements
 * into locals and a name-keyed map before it builds the object, while serialize hands the writing
 * to the class's own write$Self routine. All of these parts share one index order, so adding or
 * moving an element means changing the descriptor, childSerializers, both decode paths and the
 * constructor call together. The file-wide suppression switches off Kotlin's visibility errors so
 * that these references can compile.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.device.serialization

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.DeviceExtensions

/**
 * The opt-in is needed because GeneratedSerializer and PluginGeneratedSerialDescriptor are marked
 * as internal serialization API.
 */
@OptIn(InternalSerializationApi::class)
object DeviceExtensionsSerializer : GeneratedSerializer<DeviceExtensions> {
    /**
     * The serial name is the full class name, and 59 is the element count, which must equal the
     * number of addElement calls below. Passing this lets the descriptor take each element's type
     * from childSerializers, so the two lists must keep the same order.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("tech.jalvalor.cracklertbsdk.core.data.network.model.request.DeviceExtensions", this, 59).apply {
            // The true argument marks each element optional, so input that leaves an element out
            // is not rejected, and that element keeps its local default in deserialize. An
            // element's index follows call order: totalInternalMemory is 0 and volumeMusic is 58.
            addElement("totalInternalMemory", true)
            addElement("availableInternalMemory", true)
            addElement("batteryLevel", true)
            addElement("isBatterySaver", true)
            addElement("isDarkMode", true)
            addElement("timeZone", true)
            addElement("isVPN", true)
            addElement("isSDCardAvl", true)
            addElement("isBluetoothOn", true)
            addElement("isWired", true)
            addElement("memoryThreshold", true)
            addElement("lowMemory", true)
            addElement("isDebug", true)
            addElement("impressionDepth", true)
            addElement("adCTR", true)
            // From index 15 on, every element is a nullable string, and deserialize keeps these 44
            // values in its map rather than in typed locals.
            addElement("airplaneMode", true)
            addElement("alwaysFinishActivities", true)
            addElement("appIdleConstants", true)
            addElement("appStandbyEnabled", true)
            addElement("batteryStatsConstants", true)
            addElement("dataRoaming1", true)
            addElement("dataRoaming", true)
            addElement("defaultRestrictBackgroundData", true)
            addElement("forceAllowOnExternal", true)
            addElement("forceResizableActivities", true)
            addElement("headsUpNotificationsEnabled", true)
            addElement("lowPower", true)
            addElement("mobileDataAlwaysOn", true)
            addElement("ringerMode", true)
            addElement("musicInWhiteList", true)
            addElement("needTracking", true)
            addElement("nightDisplayForcedAutoModeAvailable", true)
            addElement("packageVerifierEnable", true)
            addElement("passportAdStatus", true)
            addElement("personalizedAdEnabled", true)
            addElement("preferredNetworkMode", true)
            addElement("setInstallLocation", true)
            addElement("stayOnWhilePluggedIn", true)
            addElement("sysUidCpuPower", true)
            addElement("userAggregate", true)
            addElement("wifiOn", true)
            addElement("zenMode", true)
            addElement("zramEnabled", true)
            addElement("accelerometerRotation", true)
            addElement("contrastAlpha", true)
            addElement("darkModeEnable", true)
            addElement("deviceLevelList", true)
            addElement("dimScreen", true)
            addElement("displayColorMode", true)
            addElement("fontScale", true)
            addElement("isSmallWindow", true)
            addElement("screenAutoBrightnessAdj", true)
            addElement("screenBrightness", true)
            addElement("screenBrightnessMode", true)
            addElement("screenGameMode", true)
            addElement("screenOffTimeout", true)
            addElement("systemLocales", true)
            addElement("userRotation", true)
            // This is index 58, the last element, which lands on bit 26 of seenMask1 in
            // deserialize (58 − 32 = 26).
            addElement("volumeMusic", true)
        }

    /**
     * Returns one serializer per element, at the same index as in the descriptor. The first 15 are
     * the non-null Int, Boolean, String and Float ones, and each later entry is the shared
     * nullable String serializer.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        // One nullable wrapper is built and reused for every string slot from index 15 on. It
        // accepts a null value in the input, which String.serializer() on its own would not.
        val nullableStringSerializer = String.serializer().nullable
        return arrayOf(
            Int.serializer(),
            Int.serializer(),
            Int.serializer(),
            Boolean.serializer(),
            Boolean.serializer(),
            String.serializer(),
            Boolean.serializer(),
            Boolean.serializer(),
            Boolean.serializer(),
            Boolean.serializer(),
            Int.serializer(),
            Boolean.serializer(),
            Boolean.serializer(),
            Int.serializer(),
            Float.serializer(),
            nullableStringSerializer,
            nullableStringSerializer,
            nullableStringSerializer,
            nullableStringSerializer,
            nullableStringSerializer,
            nullableStringSerializer,
            nullableStringSerializer,
            nullableStringSerializer,
            nullableStringSerializer,
            nullableStringSerializer,
            nullableStringSerializer,
            nullableStringSerializer,
            nullableStringSerializer,
            nullableStringSerializer,
            nullableStringSerializer,
            nullableStringSerializer,
            nullableStringSerializer,
            nullableStringSerializer,
            nullableStringSerializer,
            nullableStringSerializer,
            nullableStringSerializer,
            nullableStringSerializer,
            nullableStringSerializer,
            nullableStringSerializer,
            nullableStringSerializer,
            nullableStringSerializer,
            nullableStringSerializer,
            nullableStringSerializer,
            nullableStringSerializer,
            nullableStringSerializer,
            nullableStringSerializer,
            nullableStringSerializer,
            nullableStringSerializer,
            nullableStringSerializer,
            nullableStringSerializer,
            nullableStringSerializer,
            nullableStringSerializer,
            nullableStringSerializer,
            nullableStringSerializer,
            nullableStringSerializer,
            nullableStringSerializer,
            nullableStringSerializer,
            nullableStringSerializer,
            nullableStringSerializer
        )
    }

    /**
     * Reads one DeviceExtensions in one of two ways: sequential mode, where the decoder promises
     * every element in index order, or a loop that asks the decoder for each next index until it
     * reports the end. Typed locals hold the first 15 elements and the map holds the rest by name.
     * Everything starts at a default, so any element the input leaves out keeps 0, false, the
     * empty string, 0.0f or null.
     */
    override fun deserialize(decoder: Decoder): DeviceExtensions {
        // Every read below goes through this composite decoder, and it must be closed with
        // endStructure after the last read.
        val dec = decoder.beginStructure(descriptor)
        // The keys are the element names of indices 15 to 58, and a name missing from the map
        // reads back as null. Because each key is written out in three places, a misspelt key
        // silently yields null instead of failing.
        val fields = mutableMapOf<String, Any?>()
        // Bit masks of the elements read: elements 0-31 and elements 32-58
        var seenMask0 = 0
        // Bit i of seenMask0 stands for element i, and bit i of seenMask1 stands for element 32 +
        // i. For example, element 40 sets 1 shl 8 = 256 in seenMask1.
        var seenMask1 = 0
        // These defaults are what the constructor receives for any element the input does not
        // contain. Whether an element was actually read is recorded only in the masks, not in
        // these values.
        var totalInternalMemory = 0
        var availableInternalMemory = 0
        var batteryLevel = 0
        var isBatterySaver = false
        var isDarkMode = false
        // timeZone is the only non-null String element. It is read with decodeStringElement, so
        // unlike the map entries it cannot come back null.
        var timeZone = ""
        var isVPN = false
        var isSDCardAvl = false
        var isBluetoothOn = false
        var isWired = false
        var memoryThreshold = 0
        var lowMemory = false
        var isDebug = false
        var impressionDepth = 0
        // adCTR is the only Float element, at index 14.
        var adCTR = 0.0f

        // The decoder, not this code, decides whether sequential mode is used. When it returns
        // true, every element is read directly in index order without asking for indices.
        if (dec.decodeSequentially()) {
            // In this path each index is passed as a fixed number, so these reads must stay in
            // descriptor order from 0 to 14.
            totalInternalMemory = dec.decodeIntElement(descriptor, 0)
            availableInternalMemory = dec.decodeIntElement(descriptor, 1)
            batteryLevel = dec.decodeIntElement(descriptor, 2)
            isBatterySaver = dec.decodeBooleanElement(descriptor, 3)
            isDarkMode = dec.decodeBooleanElement(descriptor, 4)
            // This read fails on a null input value, since index 5 uses the non-null String
            // serializer.
            timeZone = dec.decodeStringElement(descriptor, 5)
            isVPN = dec.decodeBooleanElement(descriptor, 6)
            isSDCardAvl = dec.decodeBooleanElement(descriptor, 7)
            isBluetoothOn = dec.decodeBooleanElement(descriptor, 8)
            isWired = dec.decodeBooleanElement(descriptor, 9)
            memoryThreshold = dec.decodeIntElement(descriptor, 10)
            lowMemory = dec.decodeBooleanElement(descriptor, 11)
            isDebug = dec.decodeBooleanElement(descriptor, 12)
            impressionDepth = dec.decodeIntElement(descriptor, 13)
            adCTR = dec.decodeFloatElement(descriptor, 14)

            // Nullable string fields - sequential mode
            val stringFieldNames = listOf(
                "airplaneMode", "alwaysFinishActivities", "appIdleConstants", "appStandbyEnabled",
                "batteryStatsConstants", "dataRoaming1", "dataRoaming", "defaultRestrictBackgroundData",
                "forceAllowOnExternal", "forceResizableActivities", "headsUpNotificationsEnabled",
                "lowPower", "mobileDataAlwaysOn", "ringerMode", "musicInWhiteList", "needTracking",
                "nightDisplayForcedAutoModeAvailable", "packageVerifierEnable", "passportAdStatus",
                "personalizedAdEnabled", "preferredNetworkMode", "setInstallLocation",
                "stayOnWhilePluggedIn", "sysUidCpuPower", "userAggregate", "wifiOn", "zenMode",
                "zramEnabled", "accelerometerRotation", "contrastAlpha", "darkModeEnable",
                "deviceLevelList", "dimScreen", "displayColorMode", "fontScale", "isSmallWindow",
                "screenAutoBrightnessAdj", "screenBrightness", "screenBrightnessMode", "screenGameMode",
                "screenOffTimeout", "systemLocales", "userRotation", "volumeMusic"
            )

            // Position idx in the list reads element 15 + idx, so the list must match descriptor
            // order exactly. "airplaneMode" at position 0 reads index 15, and "volumeMusic" at
            // position 43 reads index 58; moving a name would store a value under the wrong key.
            stringFieldNames.forEachIndexed { idx, name ->
                fields[name] = dec.decodeNullableSerializableElement(descriptor, 15 + idx, String.serializer())
            }
            // Every element was read in this path, so every bit is set. -1 sets all 32 bits for
            // elements 0 to 31, and 134217727 is 2^27 − 1, the low 27 bits for elements 32 to 58.
            seenMask0 = -1
            seenMask1 = 134217727
        } else {
            // Elements in the order the decoder reports them
            var finished = false
            // The loop runs until decodeElementIndex returns DECODE_DONE. Elements may arrive in
            // any order or be skipped, and each one that arrives is decoded at the index it
            // reports.
            while (!finished) {
                val idx = dec.decodeElementIndex(descriptor)
                when (idx) {
                    // DECODE_DONE is negative, so it also fails the idx >= 0 check below and sets
                    // no mask bit.
                    CompositeDecoder.DECODE_DONE -> finished = true
                    // The primitive branches ignore any earlier value, so if an index is reported
                    // twice, the last read wins and its mask bit simply stays set.
                    0 -> totalInternalMemory = dec.decodeIntElement(descriptor, 0)
                    1 -> availableInternalMemory = dec.decodeIntElement(descriptor, 1)
                    2 -> batteryLevel = dec.decodeIntElement(descriptor, 2)
                    3 -> isBatterySaver = dec.decodeBooleanElement(descriptor, 3)
                    4 -> isDarkMode = dec.decodeBooleanElement(descriptor, 4)
                    5 -> timeZone = dec.decodeStringElement(descriptor, 5)
                    6 -> isVPN = dec.decodeBooleanElement(descriptor, 6)
                    7 -> isSDCardAvl = dec.decodeBooleanElement(descriptor, 7)
                    8 -> isBluetoothOn = dec.decodeBooleanElement(descriptor, 8)
                    9 -> isWired = dec.decodeBooleanElement(descriptor, 9)
                    10 -> memoryThreshold = dec.decodeIntElement(descriptor, 10)
                    11 -> lowMemory = dec.decodeBooleanElement(descriptor, 11)
                    12 -> isDebug = dec.decodeBooleanElement(descriptor, 12)
                    13 -> impressionDepth = dec.decodeIntElement(descriptor, 13)
                    14 -> adCTR = dec.decodeFloatElement(descriptor, 14)
                    // For map entries, the current value is passed as the previous value, so a
                    // repeated element is decoded with the earlier value available. On the first
                    // read the key is missing, and null is passed.
                    15 -> fields["airplaneMode"] = dec.decodeNullableSerializableElement(descriptor, 15, String.serializer(), fields["airplaneMode"] as String?)
                    16 -> fields["alwaysFinishActivities"] = dec.decodeNullableSerializableElement(descriptor, 16, String.serializer(), fields["alwaysFinishActivities"] as String?)
                    17 -> fields["appIdleConstants"] = dec.decodeNullableSerializableElement(descriptor, 17, String.serializer(), fields["appIdleConstants"] as String?)
                    18 -> fields["appStandbyEnabled"] = dec.decodeNullableSerializableElement(descriptor, 18, String.serializer(), fields["appStandbyEnabled"] as String?)
                    19 -> fields["batteryStatsConstants"] = dec.decodeNullableSerializableElement(descriptor, 19, String.serializer(), fields["batteryStatsConstants"] as String?)
                    20 -> fields["dataRoaming1"] = dec.decodeNullableSerializableElement(descriptor, 20, String.serializer(), fields["dataRoaming1"] as String?)
                    21 -> fields["dataRoaming"] = dec.decodeNullableSerializableElement(descriptor, 21, String.serializer(), fields["dataRoaming"] as String?)
                    22 -> fields["defaultRestrictBackgroundData"] = dec.decodeNullableSerializableElement(descriptor, 22, String.serializer(), fields["defaultRestrictBackgroundData"] as String?)
                    23 -> fields["forceAllowOnExternal"] = dec.decodeNullableSerializableElement(descriptor, 23, String.serializer(), fields["forceAllowOnExternal"] as String?)
                    24 -> fields["forceResizableActivities"] = dec.decodeNullableSerializableElement(descriptor, 24, String.serializer(), fields["forceResizableActivities"] as String?)
                    25 -> fields["headsUpNotificationsEnabled"] = dec.decodeNullableSerializableElement(descriptor, 25, String.serializer(), fields["headsUpNotificationsEnabled"] as String?)
                    26 -> fields["lowPower"] = dec.decodeNullableSerializableElement(descriptor, 26, String.serializer(), fields["lowPower"] as String?)
                    27 -> fields["mobileDataAlwaysOn"] = dec.decodeNullableSerializableElement(descriptor, 27, String.serializer(), fields["mobileDataAlwaysOn"] as String?)
                    28 -> fields["ringerMode"] = dec.decodeNullableSerializableElement(descriptor, 28, String.serializer(), fields["ringerMode"] as String?)
                    29 -> fields["musicInWhiteList"] = dec.decodeNullableSerializableElement(descriptor, 29, String.serializer(), fields["musicInWhiteList"] as String?)
                    30 -> fields["needTracking"] = dec.decodeNullableSerializableElement(descriptor, 30, String.serializer(), fields["needTracking"] as String?)
                    31 -> fields["nightDisplayForcedAutoModeAvailable"] = dec.decodeNullableSerializableElement(descriptor, 31, String.serializer(), fields["nightDisplayForcedAutoModeAvailable"] as String?)
                    // From index 32 on, the bit goes into seenMask1: packageVerifierEnable at 32
                    // sets bit 0 there, i.e. the value 1.
                    32 -> fields["packageVerifierEnable"] = dec.decodeNullableSerializableElement(descriptor, 32, String.serializer(), fields["packageVerifierEnable"] as String?)
                    33 -> fields["passportAdStatus"] = dec.decodeNullableSerializableElement(descriptor, 33, String.serializer(), fields["passportAdStatus"] as String?)
                    34 -> fields["personalizedAdEnabled"] = dec.decodeNullableSerializableElement(descriptor, 34, String.serializer(), fields["personalizedAdEnabled"] as String?)
                    35 -> fields["preferredNetworkMode"] = dec.decodeNullableSerializableElement(descriptor, 35, String.serializer(), fields["preferredNetworkMode"] as String?)
                    36 -> fields["setInstallLocation"] = dec.decodeNullableSerializableElement(descriptor, 36, String.serializer(), fields["setInstallLocation"] as String?)
                    37 -> fields["stayOnWhilePluggedIn"] = dec.decodeNullableSerializableElement(descriptor, 37, String.serializer(), fields["stayOnWhilePluggedIn"] as String?)
                    38 -> fields["sysUidCpuPower"] = dec.decodeNullableSerializableElement(descriptor, 38, String.serializer(), fields["sysUidCpuPower"] as String?)
                    39 -> fields["userAggregate"] = dec.decodeNullableSerializableElement(descriptor, 39, String.serializer(), fields["userAggregate"] as String?)
                    40 -> fields["wifiOn"] = dec.decodeNullableSerializableElement(descriptor, 40, String.serializer(), fields["wifiOn"] as String?)
                    41 -> fields["zenMode"] = dec.decodeNullableSerializableElement(descriptor, 41, String.serializer(), fields["zenMode"] as String?)
                    42 -> fields["zramEnabled"] = dec.decodeNullableSerializableElement(descriptor, 42, String.serializer(), fields["zramEnabled"] as String?)
                    43 -> fields["accelerometerRotation"] = dec.decodeNullableSerializableElement(descriptor, 43, String.serializer(), fields["accelerometerRotation"] as String?)
                    44 -> fields["contrastAlpha"] = dec.decodeNullableSerializableElement(descriptor, 44, String.serializer(), fields["contrastAlpha"] as String?)
                    45 -> fields["darkModeEnable"] = dec.decodeNullableSerializableElement(descriptor, 45, String.serializer(), fields["darkModeEnable"] as String?)
                    46 -> fields["deviceLevelList"] = dec.decodeNullableSerializableElement(descriptor, 46, String.serializer(), fields["deviceLevelList"] as String?)
                    47 -> fields["dimScreen"] = dec.decodeNullableSerializableElement(descriptor, 47, String.serializer(), fields["dimScreen"] as String?)
                    48 -> fields["displayColorMode"] = dec.decodeNullableSerializableElement(descriptor, 48, String.serializer(), fields["displayColorMode"] as String?)
                    49 -> fields["fontScale"] = dec.decodeNullableSerializableElement(descriptor, 49, String.serializer(), fields["fontScale"] as String?)
                    50 -> fields["isSmallWindow"] = dec.decodeNullableSerializableElement(descriptor, 50, String.serializer(), fields["isSmallWindow"] as String?)
                    51 -> fields["screenAutoBrightnessAdj"] = dec.decodeNullableSerializableElement(descriptor, 51, String.serializer(), fields["screenAutoBrightnessAdj"] as String?)
                    52 -> fields["screenBrightness"] = dec.decodeNullableSerializableElement(descriptor, 52, String.serializer(), fields["screenBrightness"] as String?)
                    53 -> fields["screenBrightnessMode"] = dec.decodeNullableSerializableElement(descriptor, 53, String.serializer(), fields["screenBrightnessMode"] as String?)
                    54 -> fields["screenGameMode"] = dec.decodeNullableSerializableElement(descriptor, 54, String.serializer(), fields["screenGameMode"] as String?)
                    55 -> fields["screenOffTimeout"] = dec.decodeNullableSerializableElement(descriptor, 55, String.serializer(), fields["screenOffTimeout"] as String?)
                    56 -> fields["systemLocales"] = dec.decodeNullableSerializableElement(descriptor, 56, String.serializer(), fields["systemLocales"] as String?)
                    57 -> fields["userRotation"] = dec.decodeNullableSerializableElement(descriptor, 57, String.serializer(), fields["userRotation"] as String?)
                    58 -> fields["volumeMusic"] = dec.decodeNullableSerializableElement(descriptor, 58, String.serializer(), fields["volumeMusic"] as String?)
                    else -> throw UnknownFieldException(idx)
                }
                // Any negative index other than DECODE_DONE, and any index above 58, has already
                // thrown UnknownFieldException in the else branch. This check therefore only keeps
                // DECODE_DONE out of the masks.
                if (idx >= 0) {
                    // Indices below 32 shift straight into seenMask0, and the rest shift by idx −
                    // 32; for example, idx 5 adds 32 to seenMask0 and idx 58 adds 1 shl 26 to
                    // seenMask1. The split is needed because an Int shift uses only the low five
                    // bits of its count, so 1 shl 40 would equal 1 shl 8 and mark element 8
                    // instead.
                    if (idx < 32) seenMask0 = seenMask0 or (1 shl idx) else seenMask1 = seenMask1 or (1 shl (idx - 32))
                }
            }
        }
        // endStructure pairs with beginStructure in both modes, and the object is built only after
        // it returns. If the decoder fails while finishing the structure, no half-read result is
        // returned. The masks come first in the constructor call, followed by every element in
        // descriptor order, with the map values cast back to String?.
        dec.endStructure(descriptor)

        // Plugin constructor: seen-element masks first, serialization marker last
        return DeviceExtensions(
            seenMask0,
            seenMask1,
            totalInternalMemory,
            availableInternalMemory,
            batteryLevel,
            isBatterySaver,
            isDarkMode,
            timeZone,
            isVPN,
            isSDCardAvl,
            isBluetoothOn,
            isWired,
            memoryThreshold,
            lowMemory,
            isDebug,
            impressionDepth,
            adCTR,
            fields["airplaneMode"] as String?,
            fields["alwaysFinishActivities"] as String?,
            fields["appIdleConstants"] as String?,
            fields["appStandbyEnabled"] as String?,
            fields["batteryStatsConstants"] as String?,
            fields["dataRoaming1"] as String?,
            fields["dataRoaming"] as String?,
            fields["defaultRestrictBackgroundData"] as String?,
            fields["forceAllowOnExternal"] as String?,
            fields["forceResizableActivities"] as String?,
            fields["headsUpNotificationsEnabled"] as String?,
            fields["lowPower"] as String?,
            fields["mobileDataAlwaysOn"] as String?,
            fields["ringerMode"] as String?,
            fields["musicInWhiteList"] as String?,
            fields["needTracking"] as String?,
            fields["nightDisplayForcedAutoModeAvailable"] as String?,
            fields["packageVerifierEnable"] as String?,
            fields["passportAdStatus"] as String?,
            fields["personalizedAdEnabled"] as String?,
            fields["preferredNetworkMode"] as String?,
            fields["setInstallLocation"] as String?,
            fields["stayOnWhilePluggedIn"] as String?,
            fields["sysUidCpuPower"] as String?,
            fields["userAggregate"] as String?,
            fields["wifiOn"] as String?,
            fields["zenMode"] as String?,
            fields["zramEnabled"] as String?,
            fields["accelerometerRotation"] as String?,
            fields["contrastAlpha"] as String?,
            fields["darkModeEnable"] as String?,
            fields["deviceLevelList"] as String?,
            fields["dimScreen"] as String?,
            fields["displayColorMode"] as String?,
            fields["fontScale"] as String?,
            fields["isSmallWindow"] as String?,
            fields["screenAutoBrightnessAdj"] as String?,
            fields["screenBrightness"] as String?,
            fields["screenBrightnessMode"] as String?,
            fields["screenGameMode"] as String?,
            fields["screenOffTimeout"] as String?,
            fields["systemLocales"] as String?,
            fields["userRotation"] as String?,
            fields["volumeMusic"] as String?,
            null
        )
    }

    // Encoder method
    override fun serialize(encoder: Encoder, value: DeviceExtensions) {
        // Writing is delegated to DeviceExtensions.write$Self, which receives the value, this open
        // composite encoder and the same descriptor, so its element indices agree with the ones
        // used on the decode side.
        val enc = encoder.beginStructure(descriptor)
        DeviceExtensions.`write$Self`(value, enc, descriptor)
        // The structure is closed only after write$Self returns, so every element it writes falls
        // inside this structure.
        enc.endStructure(descriptor)
    }
}
