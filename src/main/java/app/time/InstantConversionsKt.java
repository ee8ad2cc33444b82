/*
 * Static conversions between instants, local date-times and local dates, in either a time-zone
 * region or a fixed offset. Each method passes its arguments unchanged to TimeConversions, except
 * offsetIn, which goes to ZoneRules. Parameters named $this$ take the value the call is made on,
 * so an extension-style call and a static call pass the same arguments. No method adds checks or
 * state of its own.
 */
package app.time;

import org.jetbrains.annotations.NotNull;

public abstract class InstantConversionsKt {
  @NotNull
  public static final Instant toInstant(@NotNull DateTime $this$toInstant, @NotNull TimeZoneRegion zone) {
    return TimeConversions.toInstant($this$toInstant, zone);
  }

  @NotNull
  public static final DateTime toLocalDateTime(@NotNull Instant $this$toLocalDateTime, @NotNull TimeZoneRegion zone) {
    return TimeConversions.toLocalDateTime($this$toLocalDateTime, zone);
  }

  @NotNull
  public static final Instant toInstant(@NotNull DateTime $this$toInstant, @NotNull ZoneOffset offset) {
    return TimeConversions.toInstant($this$toInstant, offset);
  }

  @NotNull
  public static final DateTime toLocalDateTime(@NotNull Instant $this$toLocalDateTime, @NotNull ZoneOffset offset) {
    return TimeConversions.toLocalDateTime($this$toLocalDateTime, offset);
  }

  @NotNull
  public static final Instant atStartOfDayIn(@NotNull LocalDate $this$atStartOfDayIn, @NotNull TimeZoneRegion zone) {
    return TimeConversions.atStartOfDayIn($this$atStartOfDayIn, zone);
  }

  @NotNull
  public static final ZoneOffset offsetAt(@NotNull TimeZoneRegion $this$offsetAt, @NotNull Instant instant) {
    return TimeConversions.offsetAt($this$offsetAt, instant);
  }

  /**
   * Answers the same question as offsetAt with the receiver and argument swapped, but it calls
   * ZoneRules instead of TimeConversions.
   */
  @NotNull
  public static final ZoneOffset offsetIn(@NotNull Instant $this$offsetIn, @NotNull TimeZoneRegion zone) {
    return ZoneRules.offsetIn($this$offsetIn, zone);
  }
}
