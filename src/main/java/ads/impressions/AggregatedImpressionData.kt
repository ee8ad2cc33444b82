/*
 * Pairs summed revenue, impression and click totals with day, ad type, placement, source and unit.
 */
package ads.impressions

data class AggregatedImpressionData(
    val midNightTimeStamp: Long,
    val adType: Long,
    val gamePlacement: Long,
    val mediationSource: Long,
    val adUnitName: String,
    val revenueSum: Double,
    val countOfImpressions: Long,
    val clicks: Long,
)
