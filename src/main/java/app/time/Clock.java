/*
 * Puts reading the current instant behind an interface, so a fixed clock can replace the system
 * one.
 */
package app.time;

import kotlinx.datetime.Instant;
import org.jetbrains.annotations.NotNull;

/** Provides the current [Instant]. */
public interface Clock {
  @NotNull
  Instant now();

  /** The standard system clock. */
  final class SystemClock2 implements Clock {

    public static final SystemClock2 INSTANCE = new SystemClock2();

    /**
     * The private constructor keeps INSTANCE the only system clock.
     */
    private SystemClock2() {}

    @Override
    public @NotNull Instant now() {
      return Instant.Companion.now();
    }
  }
}
