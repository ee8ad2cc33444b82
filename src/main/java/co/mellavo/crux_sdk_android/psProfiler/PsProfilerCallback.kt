/*
 * Receives PsProfilerPlugin's results as CruxNativeResponse objects: bridge-call data, daily info
 * updates and memory info.
 */
package co.mellavo.crux_sdk_android.psProfiler

import co.mellavo.crux_sdk_android.utils.CruxNativeResponse

/**
 * Where PsProfilerPlugin delivers its results.
 */
abstract class PsProfilerCallback {
    abstract fun onBridgeCallDataReady(response: CruxNativeResponse)

    abstract fun onDailyInfoUpdated(response: CruxNativeResponse)

    abstract fun onMemoryInfoReceived(response: CruxNativeResponse)
}
