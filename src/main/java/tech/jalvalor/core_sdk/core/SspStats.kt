/*
 * Holds one SSP's stats for one ad unit as a mutable record that kotlinx serialization reads and
 * writes through SspStatsSerializer. Decoding goes through the mask constructor, which starts from
 * the no-argument defaults and overwrites only the elements whose bits are set. Encoding goes
 * through write$Self, which passes all eight properties in declaration order. Mask bits and write
 * order both follow that declaration order.
 */
package tech.jalvalor.core_sdk.core

import ads.cache.SspStatsSerializer
import ads.cache.writeElements
import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

/**
 * Daily stats of one SSP for one ad unit (wire "d6").
 */
@Keep
@Serializable(with = SspStatsSerializer::class)
class SspStats(
    var sspName: String = "",
    var loadTime: AdSettings = AdSettings(),
    var failTime: AdSettings = AdSettings(),
    var metrics: AdSettingsItem = AdSettingsItem(),
    var inHouseCounts: AdSettingsItem = AdSettingsItem(),
    var revenue: Double = 0.0,
    var revenueCount: Long = 0L,
    var isSynced: Boolean = false,
) {
    /** Called by SspStatsSerializer: element i is kept when its bit is set in the masks, else it keeps its default. */
    constructor(seen0: Int, sspName: String?, loadTime: AdSettings?, failTime: AdSettings?, metrics: AdSettingsItem?, inHouseCounts: AdSettingsItem?, revenue: Double?, revenueCount: Long?, isSynced: Boolean?, marker: Any?) : this() {
        // Bits double in declaration order. For example, seen0 = 0x21 keeps only sspName and
        // revenue, and everything else stays at its default. A set bit with a null argument throws
        // at the `!!`.
        this.sspName = if (seen0 and 0x1 != 0) sspName!! else this.sspName
        this.loadTime = if (seen0 and 0x2 != 0) loadTime!! else this.loadTime
        this.failTime = if (seen0 and 0x4 != 0) failTime!! else this.failTime
        this.metrics = if (seen0 and 0x8 != 0) metrics!! else this.metrics
        this.inHouseCounts = if (seen0 and 0x10 != 0) inHouseCounts!! else this.inHouseCounts
        this.revenue = if (seen0 and 0x20 != 0) revenue!! else this.revenue
        this.revenueCount = if (seen0 and 0x40 != 0) revenueCount!! else this.revenueCount
        // 0x80 is the eighth and last element. A new property needs 0x100 here and the same
        // position in write$Self and the serializer.
        this.isSynced = if (seen0 and 0x80 != 0) isSynced!! else this.isSynced
    }

    /**
     * `a` and `name` both read sspName on every access, so assigning sspName changes both.
     */
    val a get() = sspName

    val name get() = sspName
    val settings get() = metrics
    /**
     * This reads the current metrics each time, so it follows any replacement of metrics.
     */
    val requests get() = metrics.requests

    companion object {
        /**
         * This is exposed as a static method on SspStats. The values go to writeElements in
         * declaration order, matched one to one with childSerializers().
         */
        @JvmStatic
        fun `write$Self`(self: SspStats, output: CompositeEncoder, serialDesc: SerialDescriptor) =
            writeElements(output, serialDesc, SspStatsSerializer.childSerializers(), self.sspName, self.loadTime, self.failTime, self.metrics, self.inHouseCounts, self.revenue, self.revenueCount, self.isSynced)
    }
}
