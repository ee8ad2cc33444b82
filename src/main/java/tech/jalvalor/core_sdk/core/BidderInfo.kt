package tech.jalvalor.core_sdk.core

import ads.cache.BidderInfoSerializer
import ads.cache.writeElements
import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

/**
 * Header-bid results of one ad unit (wire "h6"): losses, wins and the bid multiplier.
 */
@Keep
@Serializable(with = BidderInfoSerializer::class)
class BidderInfo(
    var unitId: String = "",
    var lossCount: Long = 0L,
    var lastLossPrice: Double = 0.0,
    var winCount: Long = 0L,
    var winEcpmSum: Double = 0.0,
    var multiplier: Double = 0.0,
    var lastKey: String = "",
    var pendingBid: Double = 0.0,
) {
    /** Called by BidderInfoSerializer: element i is kept when its bit is set in the masks, else it keeps its default. */
    constructor(seen0: Int, unitId: String?, lossCount: Long?, lastLossPrice: Double?, winCount: Long?, winEcpmSum: Double?, multiplier: Double?, lastKey: String?, pendingBid: Double?, marker: Any?) : this() {
        this.unitId = if (seen0 and 0x1 != 0) unitId!! else this.unitId
        this.lossCount = if (seen0 and 0x2 != 0) lossCount!! else this.lossCount
        this.lastLossPrice = if (seen0 and 0x4 != 0) lastLossPrice!! else this.lastLossPrice
        this.winCount = if (seen0 and 0x8 != 0) winCount!! else this.winCount
        this.winEcpmSum = if (seen0 and 0x10 != 0) winEcpmSum!! else this.winEcpmSum
        this.multiplier = if (seen0 and 0x20 != 0) multiplier!! else this.multiplier
        this.lastKey = if (seen0 and 0x40 != 0) lastKey!! else this.lastKey
        this.pendingBid = if (seen0 and 0x80 != 0) pendingBid!! else this.pendingBid
    }

    val adUnitId get() = unitId
    var losses get() = lossCount; set(v) { lossCount = v }
    var wins get() = winCount; set(v) { winCount = v }
    /** The header bidders' price for this unit, the ceiling for cached ads. */
    val price get() = winEcpmSum
    val a get() = unitId
    val g get() = winEcpmSum
    var adjustedBid: Double = 0.0

    companion object {
        @JvmStatic
        fun `write$Self`(self: BidderInfo, output: CompositeEncoder, serialDesc: SerialDescriptor) =
            writeElements(output, serialDesc, BidderInfoSerializer.childSerializers(), self.unitId, self.lossCount, self.lastLossPrice, self.winCount, self.winEcpmSum, self.multiplier, self.lastKey, self.pendingBid)
    }
}
