package tech.jalvalor.core_sdk.core

import ads.cache.AdUnitCollection
import ads.cache.InHouseStatsRootSerializer
import ads.cache.writeElements
import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

/**
 * House-ad stats not yet synced (wire "h1").
 */
@Keep
@Serializable(with = InHouseStatsRootSerializer::class)
class InHouseStatsRoot(
    var bidStates: AdUnitCollection<BidState> = AdUnitCollection(),
) {
    /** Called by InHouseStatsRootSerializer: element i is kept when its bit is set in the masks, else it keeps its default. */
    constructor(seen0: Int, bidStates: AdUnitCollection<BidState>?, marker: Any?) : this() {
        this.bidStates = if (seen0 and 0x1 != 0) bidStates!! else this.bidStates
    }

    val a get() = bidStates
    val current get() = bidStates
    val inHouseData get() = bidStates

    companion object {
        @JvmStatic
        fun writeSelf(self: InHouseStatsRoot, output: CompositeEncoder, serialDesc: SerialDescriptor) =
            writeElements(output, serialDesc, InHouseStatsRootSerializer.childSerializers(), self.bidStates)
    }
}
