/*
 * Declares a single callback that receives a crash as a non-null string.
 */
package app.crash;

import org.jetbrains.annotations.NotNull;

public interface CrashReporter {
    void handleCrash(@NotNull String crash);
}
