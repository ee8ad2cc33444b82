package tech.jalvalor.core_sdk.core

import ads.cache.AdUnitCollection
import ads.cache.CachedSettingsSerializer
import ads.cache.writeElements
import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

/**
 * The server config of house ads (wire "h3"): last sync time, creatives and next fetch time.
 */
@Keep
@Serializable(with = CachedSettingsSerializer::class)
class CachedSettings(
    var a: Long = 0L,
    var b: AdUnitCollection<InHouseInfo> = AdUnitCollection(),
    var c: Long = 0L,
) {
    /** Called by CachedSettingsSerializer: element i is kept when its bit is set in the masks, else it keeps its default. */
    constructor(seen0: Int, a: Long?, b: AdUnitCollection<InHouseInfo>?, c: Long?, marker: Any?) : this() {
        this.a = if (seen0 and 0x1 != 0) a!! else this.a
        this.b = if (seen0 and 0x2 != 0) b!! else this.b
        this.c = if (seen0 and 0x4 != 0) c!! else this.c
    }

    var lastSyncTime get() = a; set(v) { a = v }
    val inHouse get() = b
    var nextFetchAt get() = c; set(v) { c = v }
    var nextFullFetchAt get() = c; set(v) { c = v }

    companion object {
        @JvmStatic
        fun `write$Self`(self: CachedSettings, output: CompositeEncoder, serialDesc: SerialDescriptor) =
            writeElements(output, serialDesc, CachedSettingsSerializer.childSerializers(), self.a, self.b, self.c)
    }
}
