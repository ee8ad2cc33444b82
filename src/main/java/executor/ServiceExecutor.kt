package executor

import java.util.concurrent.Executors

/**
 * Runs the SDK's service requests one after another on its own thread, off the main thread.
 */
object ServiceExecutor {
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "ignite-service") }

    fun execute(task: () -> Unit) {
        executor.execute(task)
    }
}
