/*
 * Holds one nullable Long, MAX, in a data class.
 */
package ads.impressions

public data class GetLastDauDayTimeStamp(
  public val MAX: Long?,
)
