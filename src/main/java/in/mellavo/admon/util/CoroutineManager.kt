package `in`.mellavo.admon.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Centralized coroutine manager for Admon SDK operations
 * Uses separate scopes for I/O and computational tasks
 */
internal object CoroutineManager {

    // Scope for I/O operations
    private val ioScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Scope for computational work
    private val defaultScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    // Public accessors for the scopes
    val IOScope: CoroutineScope
        get() = ioScope
    val DefaultScope: CoroutineScope
        get() = defaultScope

    // Simplified state management
    private var isInitialized = true

    /**
     * Launch a coroutine on the default scope for computational work
     */
    fun launchDefault(block: suspend CoroutineScope.() -> Unit): Job {
        // With SupervisorJob, one failing child does not cancel its siblings or the scope.
        return defaultScope.launch(block = block)
    }

    /**
     * Launch a coroutine on the IO scope for I/O operations
     */
    fun launchIO(block: suspend CoroutineScope.() -> Unit): Job {
        return ioScope.launch(block = block)
    }

    /**
     * Cancel all operations and cleanup resources
     */
    fun shutdown() {
        try {
            // Cancelling a scope is permanent. Any later launch on it returns a Job that is
            // already cancelled, and there is no way to reopen it.
            ioScope.cancel()
            defaultScope.cancel()
            isInitialized = false
            Logger.d("AdmonCoroutineManager: All operations cancelled and manager shutdown")
        } catch (e: Exception) {
            Logger.d("AdmonCoroutineManager: Error during shutdown: ${e.message}")
        }
    }

    /**
     * Cancel only computational operations, keep I/O operations running
     */
    fun cancelDefaultOperations() {
        // This also cancels permanently, so later launchDefault calls never run. isInitialized
        // stays true, but isActive() still reports false because it checks the scope.
        defaultScope.cancel()
        Logger.d("AdmonCoroutineManager: All computational operations cancelled")
    }

    /**
     * Cancel only I/O operations, keep computational operations running
     */
    fun cancelIOOperations() {
        ioScope.cancel()
        Logger.d("AdmonCoroutineManager: All I/O operations cancelled")
    }

    /**
     * Get the current state of the coroutine manager
     */
    fun getStatus(): String {
        // The scope flags show partial cancellation, which isInitialized alone does not.
        return "CoroutineManager Status: " +
                "Initialized=$isInitialized, " +
                "IO Scope Active=${ioScope.isActive}, " +
                "Default Scope Active=${defaultScope.isActive}"
    }

    /**
     * Check if the manager is active and ready
     */
    fun isActive(): Boolean = isInitialized && ioScope.isActive && defaultScope.isActive
}
