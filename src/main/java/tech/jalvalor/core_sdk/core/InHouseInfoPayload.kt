/*
 * Holds one stats record of 25 text fields, from app and device identity through unit and SSP
 * names to counts, costs and revenue, and moves it through kotlinx serialization via
 * InHouseInfoPayloadSerializer. Decoding goes through the mask constructor, which starts from the
 * all-empty defaults and overwrites only the elements whose bit is set. Encoding goes through
 * write$Self, which hands every field to writeElements in declaration order. Counts and amounts
 * are Strings, so any number formatting happens before they are set here.
 */
package tech.jalvalor.core_sdk.core

import ads.cache.InHouseInfoPayloadSerializer
import ads.cache.writeElements
import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

/**
 * The daily stats of one SSP for one ad unit as sent to the backend (wire "i3").
 */
@Keep
@Serializable(with = InHouseInfoPayloadSerializer::class)
class InHouseInfoPayload(
    var packageName: String = "",
    var sdkVersion: String = "",
    var deviceId: String = "",
    var crmId: String = "",
    var coreVersion: String = "",
    var idfa: String = "",
    var label: String = "",
    var unitName: String = "",
    var sspName: String = "",
    var impressionCount: String = "",
    var clickCount: String = "",
    var sentCount: String = "",
    var responseCount: String = "",
    var automaticClickCount: String = "",
    var customClickCount: String = "",
    var automaticImpressionCount: String = "",
    var customImpressionCount: String = "",
    var costA: String = "",
    var costB: String = "",
    var costC: String = "",
    var automaticCostA: String = "",
    var automaticCostB: String = "",
    var automaticCostC: String = "",
    var revenue: String = "",
    var revenueCount: String = "",
) {
    /** Called by InHouseInfoPayloadSerializer: element i is kept when its bit is set in the masks, else it keeps its default. */
    constructor(seen0: Int, packageName: String?, sdkVersion: String?, deviceId: String?, crmId: String?, coreVersion: String?, idfa: String?, label: String?, unitName: String?, sspName: String?, impressionCount: String?, clickCount: String?, sentCount: String?, responseCount: String?, automaticClickCount: String?, customClickCount: String?, automaticImpressionCount: String?, customImpressionCount: String?, costA: String?, costB: String?, costC: String?, automaticCostA: String?, automaticCostB: String?, automaticCostC: String?, revenue: String?, revenueCount: String?, marker: Any?) : this() {
        // Bit i of seen0 stands for the i-th declared field, so with seen0 = 0x201 only
        // packageName (0x1) and impressionCount (0x200) are taken and the other 23 stay empty; a
        // set bit paired with a null value fails at !! with a NullPointerException.
        this.packageName = if (seen0 and 0x1 != 0) packageName!! else this.packageName
        this.sdkVersion = if (seen0 and 0x2 != 0) sdkVersion!! else this.sdkVersion
        this.deviceId = if (seen0 and 0x4 != 0) deviceId!! else this.deviceId
        this.crmId = if (seen0 and 0x8 != 0) crmId!! else this.crmId
        this.coreVersion = if (seen0 and 0x10 != 0) coreVersion!! else this.coreVersion
        this.idfa = if (seen0 and 0x20 != 0) idfa!! else this.idfa
        this.label = if (seen0 and 0x40 != 0) label!! else this.label
        this.unitName = if (seen0 and 0x80 != 0) unitName!! else this.unitName
        this.sspName = if (seen0 and 0x100 != 0) sspName!! else this.sspName
        this.impressionCount = if (seen0 and 0x200 != 0) impressionCount!! else this.impressionCount
        this.clickCount = if (seen0 and 0x400 != 0) clickCount!! else this.clickCount
        this.sentCount = if (seen0 and 0x800 != 0) sentCount!! else this.sentCount
        this.responseCount = if (seen0 and 0x1000 != 0) responseCount!! else this.responseCount
        this.automaticClickCount = if (seen0 and 0x2000 != 0) automaticClickCount!! else this.automaticClickCount
        this.customClickCount = if (seen0 and 0x4000 != 0) customClickCount!! else this.customClickCount
        // 0x8000 is bit 15; the masks double field by field, so each field's bit is the next power
        // of two after the one above it.
        this.automaticImpressionCount = if (seen0 and 0x8000 != 0) automaticImpressionCount!! else this.automaticImpressionCount
        this.customImpressionCount = if (seen0 and 0x10000 != 0) customImpressionCount!! else this.customImpressionCount
        this.costA = if (seen0 and 0x20000 != 0) costA!! else this.costA
        this.costB = if (seen0 and 0x40000 != 0) costB!! else this.costB
        this.costC = if (seen0 and 0x80000 != 0) costC!! else this.costC
        this.automaticCostA = if (seen0 and 0x100000 != 0) automaticCostA!! else this.automaticCostA
        this.automaticCostB = if (seen0 and 0x200000 != 0) automaticCostB!! else this.automaticCostB
        this.automaticCostC = if (seen0 and 0x400000 != 0) automaticCostC!! else this.automaticCostC
        this.revenue = if (seen0 and 0x800000 != 0) revenue!! else this.revenue
        // 0x1000000 is bit 24, the last of the 25 fields; all of them fit in one 32-bit mask, so
        // this constructor takes only seen0.
        this.revenueCount = if (seen0 and 0x1000000 != 0) revenueCount!! else this.revenueCount
    }

    /**
     * write$Self sends the fields in the same order as the mask bits, packageName first and
     * revenueCount last, so a new field must take the same position in both places.
     */
    companion object {
        @JvmStatic
        fun `write$Self`(self: InHouseInfoPayload, output: CompositeEncoder, serialDesc: SerialDescriptor) =
            writeElements(output, serialDesc, InHouseInfoPayloadSerializer.childSerializers(), self.packageName, self.sdkVersion, self.deviceId, self.crmId, self.coreVersion, self.idfa, self.label, self.unitName, self.sspName, self.impressionCount, self.clickCount, self.sentCount, self.responseCount, self.automaticClickCount, self.customClickCount, self.automaticImpressionCount, self.customImpressionCount, self.costA, self.costB, self.costC, self.automaticCostA, self.automaticCostB, self.automaticCostC, self.revenue, self.revenueCount)
    }
}
