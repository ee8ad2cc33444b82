/*
 * Wraps one query result column, average_revenue, kept nullable so a NULL value stays null.
 */
package ads.impressions

public data class GetNImpressionRevenueAverage(
  public val average_revenue: Double?,
)
