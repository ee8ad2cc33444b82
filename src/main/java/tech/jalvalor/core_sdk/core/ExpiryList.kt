package tech.jalvalor.core_sdk.core

import ads.cache.AdUnitCollection
import ads.cache.ExpiryListSerializer
import ads.cache.writeElements
import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

/**
 * The bidder stats with the time they were last sent (wire "h5").
 */
@Keep
@Serializable(with = ExpiryListSerializer::class)
class ExpiryList(
    var a: Long = 0L,
    var b: AdUnitCollection<BidderInfo> = AdUnitCollection(),
) {
    /** Called by ExpiryListSerializer: element i is kept when its bit is set in the masks, else it keeps its default. */
    constructor(seen0: Int, a: Long?, b: AdUnitCollection<BidderInfo>?, marker: Any?) : this() {
        this.a = if (seen0 and 0x1 != 0) a!! else this.a
        this.b = if (seen0 and 0x2 != 0) b!! else this.b
    }

    var timestamp get() = a; set(v) { a = v }
    val bidders get() = b
    val bidderStats get() = b
    val bidderInfos get() = b

    companion object {
        @JvmStatic
        fun `write$Self`(self: ExpiryList, output: CompositeEncoder, serialDesc: SerialDescriptor) =
            writeElements(output, serialDesc, ExpiryListSerializer.childSerializers(), self.a, self.b)
    }
}

/** The same record under the name its readers use. */
typealias TimeoutConfig = ExpiryList
