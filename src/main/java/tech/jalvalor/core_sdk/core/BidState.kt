/*
 * Counts impressions and clicks for one house ad under its key. The counts can be read through two
 * sets of names.
 */
package tech.jalvalor.core_sdk.core

import ads.cache.BidStateSerializer
import ads.cache.writeElements
import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

/**
 * Impressions and clicks of one house ad, by its bid key (wire "h2").
 */
@Keep
@Serializable(with = BidStateSerializer::class)
class BidState(
    var a: String = "",
    var b: Int = 0,
    var c: Int = 0,
) {

    val key get() = a
    /**
     * impressions and primaryCount both write b, and clicks and secondaryCount both write c.
     * Incrementing through one name shows through the other.
     */
    var impressions get() = b; set(v) { b = v }
    var clicks get() = c; set(v) { c = v }
    var primaryCount get() = b; set(v) { b = v }
    var secondaryCount get() = c; set(v) { c = v }

    /**
     * writeSelf writes a, b and c in declaration order.
     */
    companion object {
        @JvmStatic
        fun writeSelf(self: BidState, output: CompositeEncoder, serialDesc: SerialDescriptor) =
            writeElements(output, serialDesc, BidStateSerializer.childSerializers(), self.a, self.b, self.c)
    }
}
