/*
 * Combines the data capture service contract with unhandled crash listening, and adds registration
 * of crash teardown handlers. Implementations receive failures either as a Throwable or as a
 * JavaScript exception payload. They must also honour the capture, enable, disable and limit-reset
 * calls inherited from the service.
 */
package app.crash;

import app.capture.DataCaptureService;
import app.core.CrashTeardownHandler;
import app.functions.ImpressionCallback;
import app.functions.PaidEventCallback;

import io.embrace.android.embracesdk.internal.payload.JsException;

import org.jetbrains.annotations.NotNull;

public interface DataCaptureCrashHandler extends DataCaptureService, UnhandledCrashListener {
    /**
     * Per its annotation, accepts only non-null handlers.
     */
    void addCrashTeardownHandler(@NotNull CrashTeardownHandler handler);

    @Override // app.capture.DataCaptureService
    boolean captureData(@NotNull ImpressionCallback impressionCallback, @NotNull PaidEventCallback paidEventCallback);

    @Override // app.capture.DataCaptureService
    void disableDataCapture();

    @Override // app.capture.DataCaptureService
    void enableDataCapture();

    @Override // app.crash.UnhandledCrashListener
    void handleCrash(@NotNull Throwable throwable);

    @Override // app.crash.UnhandledCrashListener
    void logUnhandledJsException(@NotNull JsException jsException);

    @Override // app.capture.DataCaptureService
    void resetDataCaptureLimits();
}
