package ads.impressions

/**
 * A row of AggregatedGameData, in the table's column order.
 */
data class AggregatedGameData(
    val midNightTimeStamp: Long,
    val puzzleType: String,
    val puzzleCount: Long,
    val puzzleClearTime: Long,
    val walletBalance: Long,
)
