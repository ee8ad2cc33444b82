package tech.jalvalor.core_sdk.core

import android.os.Handler
import android.os.Looper
import androidx.annotation.Keep
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min

/**
 * Shared executors and handler for background, scheduled and main-thread tasks
 */
@Keep
internal object TaskExecutor {

    /**
     * Falls back to 4 when the processor count is non-positive or cannot be read.
     */
    private val CORES = try {
        val cores = Runtime.getRuntime().availableProcessors()
        if (cores > 0) cores else 4
    } catch (e: Throwable) {
        4
    }

    /**
     * Pool size is twice the core count, capped at 8; for example, 2 cores give 4 threads and 6
     * cores give 8.
     */
    private val backgroundExecutor: ExecutorService = Executors.newFixedThreadPool(
        min(8, CORES * 2)
    )

    /**
     * One thread runs user-data tasks one at a time in submission order.
     */
    private val userDataExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    internal val scheduler: ScheduledExecutorService = Executors.newScheduledThreadPool(
        min(8, CORES * 2)
    )

    private val mainHandler = Handler(Looper.getMainLooper())

    @Keep
    fun runBackgroundTask(task: Runnable) {
        try {
            backgroundExecutor.submit(task)
        } catch (e: Throwable) {
        }
    }

    @Keep
    fun runBackgroundTaskWithDelay(task: Runnable, delay: Long) {
        try {
            // The scheduler only times the delay, and the task itself runs on the background pool.
            scheduler.schedule({
                try {
                    backgroundExecutor.submit(task)
                } catch (e: Throwable) {
                }
            }, delay, TimeUnit.MILLISECONDS)
        } catch (e: Throwable) {
        }
    }

    @Keep
    fun runOnMainThread(task: Runnable) {
        try {
            // Runs inline when already on the main thread, so the task finishes before this call
            // returns.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                task.run()
            } else {
                mainHandler.post(task)
            }
        } catch (e: Throwable) {
        }
    }

    @Keep
    fun runOnMainThreadWithDelayed(task: Runnable, timeDelay: Long) {
        try {
            mainHandler.postDelayed(task, timeDelay)
        } catch (e: Throwable) {
        }
    }

    @Keep
    fun runRepeatingTaskUntil(
        initialDelay: Long,
        period: Long,
        unit: TimeUnit,
        maxAttempts: Int,
        condition: () -> Boolean,
        task: (Int) -> Unit,
        onComplete: ((Int) -> Unit)? = null
    ): ScheduledFuture<*>? {
        var attempts = 0
        var future: ScheduledFuture<*>? = null
        val done = AtomicBoolean(false)

        try {
            future = scheduler.scheduleWithFixedDelay({
                // Throws are swallowed because an escaped exception would stop all later runs of a
                // fixed-delay schedule.
                try {
                    if (done.get()) {
                        future?.cancel(false)
                        return@scheduleWithFixedDelay
                    }
                    // This is checked before each run, so a maxAttempts of 0 means the task never
                    // runs. onComplete receives the number of runs made.
                    if (condition.invoke() || attempts >= maxAttempts) {
                        done.set(true)
                        future?.cancel(false)
                        onComplete?.invoke(attempts)
                        return@scheduleWithFixedDelay
                    }

                    attempts++
                    task.invoke(attempts)
                } catch (e: Throwable) {
                }
            }, initialDelay, period, unit)
            if (done.get()) future?.cancel(false)
        } catch (e: Throwable) {
        }

        // This is null if scheduling was rejected.
        return future
    }

    @Keep
    fun runScheduledTask(task: Runnable, delay: Long, unit: TimeUnit) {
        try {
            scheduler.schedule(task, delay, unit)
        } catch (e: Throwable) {
        }
    }

    @Keep
    fun runUserDataTask(task: Runnable) {
        try {
            userDataExecutor.submit(task)
        } catch (e: Throwable) {
        }
    }

    /**
     * After this, every submit is rejected and silently dropped.
     */
    internal fun shutdownAll() {
        try {
            backgroundExecutor.shutdownNow()
            userDataExecutor.shutdownNow()
            scheduler.shutdownNow()
        } catch (e: Throwable) {
        }
    }
}
