/*
 * Runs coroutine work on two capped scopes, Default work at most 2 in parallel and IO work at most
 * 4, each under a SupervisorJob so one failed child does not cancel the others. launchDefault and
 * scheduleTask use the Default scope, launchIO uses the IO scope, and scheduleRoutineTask repeats
 * a task in a fresh uncapped scope. Every call returns the Job that the caller cancels to stop the
 * work.
 */
package `in`.mellavo.admon.util

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object ExecutorUtil {
    private val limitedThreadPoolContext = Dispatchers.Default.limitedParallelism(2)
    private val limitedIOThreadPoolContext = Dispatchers.IO.limitedParallelism(4)
    private val ioScope = CoroutineScope(limitedIOThreadPoolContext + SupervisorJob())
    private val defaultScope = CoroutineScope(limitedThreadPoolContext + SupervisorJob())

    fun launchDefault(
        codeBlock: suspend CoroutineScope.() -> Unit,
        exceptionHandler: (Exception) -> Unit
    ): Job {
        // Every Exception reaches exceptionHandler here, including the CancellationException from
        // cancelling the Job.
        return defaultScope.launch {
            try {
                codeBlock()
            } catch (e: Exception) {
                exceptionHandler(e)
            }
        }
    }

    /**
     * The empty handler means any exception from codeBlock is dropped silently.
     */
    fun launchDefault(codeBlock: suspend CoroutineScope.() -> Unit): Job = launchDefault(codeBlock) {}

    fun launchIO(block: suspend CoroutineScope.() -> Unit): Job {
        // Exceptions from block are not caught here, unlike in launchDefault.
        return ioScope.launch(block = block)
    }

    fun scheduleRoutineTask(
        task: suspend () -> Unit,
        loopPeriod: Long,
        restart: (Exception) -> Unit = {}
    ): Job {
        // Each call makes a new scope, so this loop is outside the two-thread cap and only the
        // returned Job stops it.
        return CoroutineScope(Dispatchers.Default).launch {
            try {
                while (isActive) {
                    task()
                    // Spacing is task time plus loopPeriod, so a 200 ms task with loopPeriod 1000
                    // repeats about every 1200 ms. A task that throws ends the loop after a single
                    // restart call.
                    delay(loopPeriod)
                }
            } catch (e: Exception) {
                // Cancelling the Job throws this from delay; returning keeps cancellation out of
                // restart.
                if (e is CancellationException) {
                    return@launch
                }
                restart(e)
            }
        }
    }

    fun scheduleTask(
        runnable: suspend () -> Unit,
        delayMs: Long,
        onException: (Exception) -> Unit = {}
    ): Job {
        return defaultScope.launch {
            try {
                delay(delayMs)
                runnable()
            } catch (e: Exception) {
                if (e is CancellationException) {
                    return@launch
                }
                onException(e)
            }
        }
    }
}
