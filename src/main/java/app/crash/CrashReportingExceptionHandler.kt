/*
 * Reports each uncaught exception to a crash listener, logging any exception the listener throws,
 * then hands the crash to the previously installed handler.
 */
package app.crash

import app.diagnostics.ErrorSource
import app.diagnostics.InternalErrorLogger

class CrashReportingExceptionHandler(
    private val defaultHandler: Thread.UncaughtExceptionHandler?,
    private val crashService: UnhandledCrashListener,
    private val logger: InternalErrorLogger
) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, exception: Throwable) {
        try {
            crashService.handleCrash(throwable = exception)
        } catch (throwable: Exception) {
            logger.trackInternalError(source = ErrorSource.UNCAUGHT_EXC_HANDLER, error = throwable)
        } finally {
            // In finally, so the prior handler, when present, still gets the original crash after
            // reporting fails.
            defaultHandler?.uncaughtException(thread, exception)
        }
    }
}
