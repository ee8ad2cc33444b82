/*
 * Wraps one query result column, MAX, kept nullable so a NULL result stays null.
 */
package ads.impressions

public data class GetMaxTimeStamp(
  public val MAX: Long?,
)
