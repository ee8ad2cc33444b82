package ads.impressions

/**
 * Lifetime sums of one ad type, placement and source; all NULL when no row matches.
 */
public data class LifetimeDataRow(
  public val revenueSum: Double?,
  public val countOfImpressions: Long?,
  public val clicks: Long?,
)
