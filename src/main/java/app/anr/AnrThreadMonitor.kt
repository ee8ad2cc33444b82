/*
 * Tracks which thread is being watched for blocking and registers a native sampler as a
 * blocked-thread listener at most once per monitored thread. monitorCurrentThread records the
 * calling thread, loads the native library, ensures that thread has a Looper and Handler, then
 * registers the sampler only if config enables capture. The shared state is listenerRegistered and
 * monitoredThread, which isCurrentThreadMonitored reads to skip repeat calls.
 */
package app.anr

import android.os.Handler
import android.os.Looper
import anrservice.AnrService
import config.AnrConfigService
import platform.SharedObjectLoader
import java.util.concurrent.atomic.AtomicBoolean

internal class AnrThreadMonitor(private val sharedObjectLoader: SharedObjectLoader) {

    private val listenerRegistered = AtomicBoolean()
    private var monitoredThread: Thread? = null

    var currentThread: Thread?
        get() = monitoredThread
        set(value) {
            monitoredThread = value
        }

    private val isCurrentThreadMonitored: Boolean
        get() {
            // True only when registration finished and the caller's thread id matches the stored
            // thread; a null stored thread gives false.
            return listenerRegistered.get() && monitoredThread?.let {
                Thread.currentThread().id == it.id
            } ?: false
        }

    private fun registerSampler(
        sampler: NativeProfiler,
        anrService: AnrService
    ) {
        // Locking makes the check and the set one step, so concurrent calls cannot add the same
        // listener twice.
        synchronized(this@AnrThreadMonitor) {
            // If the sampler declines, the flag stays false and a later call can retry.
            if (!listenerRegistered.get() && sampler.monitorCurrentThread()) {
                anrService.addBlockedThreadListener(sampler)
                listenerRegistered.set(true)
            }
        }
    }

    /**
     * Prepares a Handler on the current thread.
     */
    private fun prepareLooperHandler() {
        // Looper.prepare throws if the thread already has a Looper, hence the check.
        if (Looper.myLooper() == null) {
            Looper.prepare()
        }
        val looper = Looper.myLooper()
        if (looper != null) {
            handler = Handler(looper)
        } else {
            handler = null
        }
    }

    private var handler: Handler? = null

    fun monitorCurrentThread(
        sampler: NativeProfiler,
        configService: AnrConfigService,
        anrService: AnrService,
    ) {
        if (isCurrentThreadMonitored) {
            // already registered
            return
        }

        // Reset so a different thread can register. For example, registered on thread A, then
        // called on B: ids differ, the flag clears, B is stored and registerSampler can run again.
        listenerRegistered.set(false)
        monitoredThread = Thread.currentThread()

        val nativeThreadSamplerInstalled = sharedObjectLoader.loadEmbraceNative()

        // On load failure, monitoredThread stays set but no handler or listener is created.
        if (!nativeThreadSamplerInstalled) {
            return
        }

        // Create a Handler on the current thread.
        prepareLooperHandler()

        val anrBehavior = configService.anrBehavior

        if (anrBehavior.isUnityAnrCaptureEnabled()) {
            registerSampler(sampler, anrService)
        }
    }
}
