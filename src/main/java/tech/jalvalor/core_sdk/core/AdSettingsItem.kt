package tech.jalvalor.core_sdk.core

import ads.cache.AdSettingsItemSerializer
import ads.cache.writeElements
import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

/**
 * Request, load and impression counts (wire "d5").
 */
@Keep
@Serializable(with = AdSettingsItemSerializer::class)
class AdSettingsItem(
    var requests: Long = 0L,
    var loaded: Long = 0L,
    var impressions: Long = 0L,
) {
    /** Called by AdSettingsItemSerializer: element i is kept when its bit is set in the masks, else it keeps its default. */
    constructor(seen0: Int, requests: Long?, loaded: Long?, impressions: Long?, marker: Any?) : this() {
        this.requests = if (seen0 and 0x1 != 0) requests!! else this.requests
        this.loaded = if (seen0 and 0x2 != 0) loaded!! else this.loaded
        this.impressions = if (seen0 and 0x4 != 0) impressions!! else this.impressions
    }

    val a get() = requests
    val b get() = loaded
    val c get() = impressions
    /** Loads that filled, the clicks side of the ratios the bid adjustment uses. */
    val clicks get() = loaded
    val hits get() = requests

    companion object {
        @JvmStatic
        fun `write$Self`(self: AdSettingsItem, output: CompositeEncoder, serialDesc: SerialDescriptor) =
            writeElements(output, serialDesc, AdSettingsItemSerializer.childSerializers(), self.requests, self.loaded, self.impressions)
    }
}
