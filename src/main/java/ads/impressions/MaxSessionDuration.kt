/*
 * Carries one optional maximum duration as a nullable Long.
 */
package ads.impressions

public data class MaxSessionDuration(
  public val maxDuration: Long?,
)
