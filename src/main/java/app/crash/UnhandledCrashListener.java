/*
 * Receives unhandled failures either as JVM throwables or as JavaScript exception payloads, both
 * non-null.
 */
package app.crash;

import io.embrace.android.embracesdk.internal.payload.JsException;

import org.jetbrains.annotations.NotNull;

public interface UnhandledCrashListener {
    void handleCrash(@NotNull Throwable throwable);

    void logUnhandledJsException(@NotNull JsException jsException);
}
