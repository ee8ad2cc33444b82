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
    /**
     * Caps work on this scope at 2 concurrent tasks on Default and 4 on IO.
     */
    private val limitedThreadPoolContext = Dispatchers.Default.limitedParallelism(2)
    private val limitedIOThreadPoolContext = Dispatchers.IO.limitedParallelism(4)
    /**
     * SupervisorJob keeps one failing launch from cancelling the scope's other launches.
     */
    private val ioScope = CoroutineScope(limitedIOThreadPoolContext + SupervisorJob())
    private val defaultScope = CoroutineScope(limitedThreadPoolContext + SupervisorJob())

    fun launchDefault(
        runnable: suspend CoroutineScope.() -> Unit,
        onError: (Exception) -> Unit = {}
    ): Job {
        // Every Exception reaches onError here, including the CancellationException from
        // cancelling the Job.
        return defaultScope.launch {
            try {
                runnable()
            } catch (e: Exception) {
                onError(e)
            }
        }
    }

    fun launchIO(block: suspend CoroutineScope.() -> Unit): Job {
        return ioScope.launch(block = block)
    }

    fun scheduleRoutineTask(
        runnable: suspend () -> Unit,
        delayMillis: Long,
        onError: (Exception) -> Unit = {}
    ): Job {
        // This uses a new scope on unlimited Default, so the loop ends only when the returned Job
        // is cancelled or runnable throws.
        return CoroutineScope(Dispatchers.Default).launch {
            try {
                while (isActive) {
                    runnable()
                    // The first run is immediate, and each wait starts after the run ends.
                    delay(delayMillis)
                }
            } catch (e: Exception) {
                // Cancelling the Job throws this from delay; returning keeps cancellation out of
                // onError.
                if (e is CancellationException) {
                    return@launch
                }
                onError(e)
            }
        }
    }

    fun scheduleTask(
        runnable: suspend () -> Unit,
        delayMillis: Long,
        onError: (Exception) -> Unit = {}
    ): Job {
        return defaultScope.launch {
            try {
                delay(delayMillis)
                runnable()
            } catch (e: Exception) {
                if (e is CancellationException) {
                    return@launch
                }
                onError(e)
            }
        }
    }
}
