/*
 * Callable that accepts a BidResponse and does nothing with it.
 */
package app.rtb.loader

import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse

object BidResponseNoOp : (BidResponse) -> Unit {
    override fun invoke(bid: BidResponse) { }
}
