/*
 * Holds one ad unit's request, load and load-failure counts for one midnight timestamp.
 */
package ads.impressions

data class AggregatedAdUnitData(
    val adUnitName: String,
    val midNightTimeStamp: Long,
    val requestCount: Long,
    val loadCount: Long,
    val loadFailCount: Long,
)
