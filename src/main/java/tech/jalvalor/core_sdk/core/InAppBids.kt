/*
 * Wraps a mutable collection of Measurement records that InAppBidsSerializer reads and writes. The
 * serializer builds it through the secondary constructor, and the companion writes it back out.
 */
package tech.jalvalor.core_sdk.core

import ads.cache.AdUnitCollection
import ads.cache.InAppBidsSerializer
import ads.cache.writeElements
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Keep
@Serializable(with = InAppBidsSerializer::class)
data class InAppBids(
    @SerialName("a")
    var payload: AdUnitCollection<Measurement> = AdUnitCollection()
) {
    /** Called by InAppBidsSerializer: the list is kept when its bit is set. */
    @Suppress("UNCHECKED_CAST")
    constructor(seen0: Int, payload: AdUnitCollection<*>?, marker: Any?) : this() {
        // Bit 0 of seen0 marks element a as decoded. With seen0 = 0 the empty default collection
        // stays. The unchecked cast relies on the serializer supplying Measurement elements.
        if (seen0 and 0x1 != 0) this.payload = payload as AdUnitCollection<Measurement>
    }

    /**
     * A read-only alias that returns the same collection object as payload, not a copy.
     */
    val bids get() = payload

    companion object {
        @JvmStatic
        fun `write$Self`(self: InAppBids, output: CompositeEncoder, serialDesc: SerialDescriptor) =
            writeElements(output, serialDesc, InAppBidsSerializer.childSerializers(), self.payload)
    }
}
