package tech.jalvalor.core_sdk.core

import ads.cache.AdSettingsSerializer
import ads.cache.writeElements
import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

/**
 * Timing totals (wire "d4"): sum, count, longest and shortest, in ms.
 */
@Keep
@Serializable(with = AdSettingsSerializer::class)
class AdSettings(
    var total: Long = 0L,
    var count: Long = 0L,
    var max: Long = 0L,
    var min: Long = Long.MAX_VALUE,
) {
    /** Called by AdSettingsSerializer: element i is kept when its bit is set in the masks, else it keeps its default. */
    constructor(seen0: Int, total: Long?, count: Long?, max: Long?, min: Long?, marker: Any?) : this() {
        this.total = if (seen0 and 0x1 != 0) total!! else this.total
        this.count = if (seen0 and 0x2 != 0) count!! else this.count
        this.max = if (seen0 and 0x4 != 0) max!! else this.max
        this.min = if (seen0 and 0x8 != 0) min!! else this.min
    }

    val a get() = total
    val b get() = count
    val c get() = max
    val d get() = min

    companion object {
        @JvmStatic
        fun `write$Self`(self: AdSettings, output: CompositeEncoder, serialDesc: SerialDescriptor) =
            writeElements(output, serialDesc, AdSettingsSerializer.childSerializers(), self.total, self.count, self.max, self.min)
    }
}
