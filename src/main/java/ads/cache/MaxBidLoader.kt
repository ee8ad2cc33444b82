/*
 * Gathers bids for one ad unit from several SSPs and passes the best one to func. requestBids
 * reuses the highest cached bid from the shared pendingBids queue. For each SSP it then counts
 * that bid, requests a new one, or drops the SSP from the expected count. completeBidRequest fires
 * func or errorFunc once the received bids match that count.
 */
package ads.cache

import android.content.Context
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.MediationRecord

abstract class MaxBidLoader
{
    companion object
    {
        // Shared across all calls, this queue holds retainable losing bids from earlier rounds so
        // later requests can reuse them.
        val pendingBids = ConcurrentLinkedQueue<MediationRecord>()

        fun requestBids(context: Context, inAppSspFloorPriceList: List<SspFloorPrice>, adFormats: List<AdFormat>, adUnitInfo: AdUnitInfo, trackRequest: Boolean, errorFunc: (AdsError) -> Unit, func: (MediationRecord) -> Unit)
        {
            try
            {
                // Number of responses still expected; grows by the add-on ad units of each request
                val remaining = Ref.IntRef()
                remaining.element = inAppSspFloorPriceList.size
                var validBids = mutableListOf<MediationRecord>()
                pendingBids.removeAll(ExpiredOrEmptyFilter)
                // Only cached bids for this ad unit whose network equals a configured SSP name
                // qualify.
                val bidsForAdUnit = pendingBids.filter { it.adUnitId == adUnitInfo.adUnitId && inAppSspFloorPriceList.any {ssp -> ssp.ssp.name == it.network}}
                val highestBid = if (bidsForAdUnit.isNotEmpty()) bidsForAdUnit.maxByOrNull {it.price} else null
                if (highestBid != null)
                {
                    // Removed so that no later call can hand out this same cached bid again.
                    pendingBids.remove(highestBid)
                }
                val bestBid = highestBid ?: MediationRecord()
                var isBanner = false
                var adUnit: String
                for (item in inAppSspFloorPriceList)
                {
                    adUnit = adUnitInfo.sspSettings.find {it.name == item.ssp.name}?.extras ?: ""
                    // Without configured extras the request is always a banner. With extras it is
                    // a banner unless the first format is a native template, so adFormats must not
                    // be empty.
                    isBanner = if (adUnit.isNotEmpty()) !JsonSupport.nativeTemplateFormats.contains(adFormats[0]) else true
                    if (isBanner)
                    {
                        adUnit = AdUnitUtils.getFloorPriceAdUnit(adUnitInfo, context, item.ssp, item.ssp.name, item.floorPrice)
                    }
                    // The cached winner answers for its own network without a new request and
                    // counts as one received response.
                    if (bestBid.isValid() && (item.ssp.name == bestBid.network))
                    {
                        validBids.add(bestBid)
                        completeBidRequest(remaining, errorFunc, validBids, func, AdErrors.internalError)
                    }
                    else if (adUnit.isNotEmpty())
                    {
                        // The floor is raised to the cached bid's price, so a fresh bid must at
                        // least match it; for example, floor 1.5 with a cached 2.0 bid requests at
                        // 2.0.
                        val floorPrice = maxOf(item.floorPrice, bestBid.price)

                        val addOnAdUnits = AdUnitUtils.getAddOnAdUnits(adUnitInfo, context, item.ssp, floorPrice)
                        remaining.element += addOnAdUnits.size
                        item.ssp.getBid(context, adUnit, if (isBanner) adFormats[0] else AdFormat.NativeFormat, floorPrice, addOnAdUnits, AdCacheFinder.isNormalBannerAdCall(item.ssp.name, adUnitInfo), adUnitInfo.adUnitId, AdBidCallback(validBids, remaining, errorFunc, func))
                        FreqCapHelper.recordLoad(item.ssp.name, adUnitInfo)
                        AdStatsTracker.trackSspRequest(adUnitInfo.adUnitId, item.ssp.name, trackRequest)
                    }
                    else
                    {
                        // An SSP with no usable ad unit is dropped from the expected count, and
                        // then completion is checked again.
                        remaining.element--
                        completeBidRequest(remaining, errorFunc, validBids, func, AdErrors.internalError)
                    }
                }
            }
            catch (e: Throwable)
            {
                // Failures are reported here and the caller is told through errorFunc.
                ErrorReporter.reportErrorWithDefaults(e.stackTraceToString(), "MAX_BID_EXCEPTION")
                errorFunc.invoke(AdErrors.internalError)
            }
        }

        fun completeBidRequest(remaining: Ref.IntRef, errorFunc: (AdsError) -> Unit, validBids: MutableList<MediationRecord>, func: (MediationRecord) -> Unit, value: AdsError)
        {
            // A count of zero means no response is left to wait for, so the request ends with the
            // given error.
            if (remaining.element == 0)
            {
                errorFunc.invoke(value)
            }
            else if (validBids.size == remaining.element)
            {
                if (validBids.size > 1)
                {
                    // After sorting, index 0 is the winner, and the remaining retainable bids go
                    // back to pendingBids.
                    validBids.sortWith(PriorityComparator())
                    pendingBids.addAll(validBids.subList(1, validBids.size).filter { it.retainable })
                }
                func.invoke(validBids[0])
            }
        }
    }
}

/** Formats drawn through native templates: bids for them ask for a native ad. */
internal object JsonSupport {
    val nativeTemplateFormats: List<AdFormat> = listOf(
        AdFormat.N, AdFormat.U(), AdFormat.LU(), AdFormat.RU, AdFormat.LeU
    )
}
