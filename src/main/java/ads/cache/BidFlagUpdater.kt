/*
 * Stores whether the first argument is nonzero into the shared flag, but only for ad units with
 * nonzero bidFlags; otherwise the flag keeps its value.
 */
package ads.cache

import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.core.AdUnitInfo

class BidFlagUpdater(val adUnitInfo: AdUnitInfo, val flagHolder: Ref.BooleanRef) : (Int, CachedAd?) -> Unit
{
    override fun invoke(p1: Int, p2: CachedAd?)
    {
        if (adUnitInfo.bidFlags != 0)
        {
            flagHolder.element = p1 != 0
        }
    }
}
