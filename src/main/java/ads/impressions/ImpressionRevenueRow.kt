package ads.impressions

/**
 * A row of ImpressionLevelData, in the table's column order.
 */
data class ImpressionRevenueRow(
    val adType: Long,
    val gamePlacement: Long,
    val mediationSource: Long,
    val revenue: Double,
    val timeStamp: Long,
    val multiplier: Double,
)
