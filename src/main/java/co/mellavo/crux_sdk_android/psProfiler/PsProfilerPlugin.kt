/*
 * Collects profiling data for a caller that registers a PsProfilerCallback: a load start time in
 * seconds, a memory snapshot taken off the calling thread, and bridge call statistics kept by
 * BridgeCallProfiler. The load time comes back as a returned CruxNativeResponse, while memory and
 * bridge call results go out only through the callback. initialiseCallbacks must therefore run
 * before getMemoryInfo, getBridgeCallDataForSave or updateDailyInfo, or their results are skipped
 * by the null-safe calls.
 */
package co.mellavo.crux_sdk_android.psProfiler

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import co.mellavo.crux_sdk_android.utils.CruxNativeResponse
import co.mellavo.crux_sdk_android.utils.UtilLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class PsProfilerPlugin {
    private var loadStartTimeStamp: Double = 0.0
    /**
     * Separates "never registered" from a real start time, since loadStartTimeStamp defaults to
     * 0.0.
     */
    private var shouldRegisterLoadTime = false
    private var callbacks: PsProfilerCallback? = null

    companion object {
        var Log: UtilLogger = UtilLogger()
    }

    fun initialiseCallbacks(cbs: PsProfilerCallback){
        Log.debug("psProfiler", "initialiseCallbacks called")
        callbacks = cbs
    }

    fun registerLoadTimestamp(){
        shouldRegisterLoadTime = true
        // Seconds with a millisecond fraction, for example 1234567 ms becomes 1234.567.
        loadStartTimeStamp = (System.currentTimeMillis() / 1000.0)

    }

    fun getLoadStartTimestamp(): CruxNativeResponse{
        // Before registerLoadTimestamp is called, this returns a failure with an empty object, so
        // callers can't mistake the default 0.0 for a real timestamp.
        if (!shouldRegisterLoadTime){
            return CruxNativeResponse(false, JSONObject())
        }
        val response = JSONObject()
        response.put("startTimestamp", loadStartTimeStamp)
        return CruxNativeResponse(true, response)
    }

    fun getMemoryInfo(context: Context){
        // Each call creates a new scope on Dispatchers.Default, so the callback fires on a
        // background thread, and nothing cancels the job.
        CoroutineScope(Dispatchers.Default).launch {
            try {
                val actManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val runTime = Runtime.getRuntime()
                val memInfo = ActivityManager.MemoryInfo()
                actManager.getMemoryInfo(memInfo)
                val arr = intArrayOf(Process.myPid())
                // getProcessMemoryInfo returns one entry per pid in arr, so index 0 is this
                // process.
                val pssOfOurProcess = actManager.getProcessMemoryInfo(arr)[0]
                // All sizes below are in MB
                val availableMegs = memInfo.availMem / 1024 / 1024
                // availMem and Runtime figures are in bytes and need two divisions, while the PSS
                // fields below are in kB and need one, for example totalPss 204800 becomes 200;
                // integer division truncates.
                val usedMemory = (runTime.totalMemory() - runTime.freeMemory()) / 1024 / 1024
                val usedPss = (pssOfOurProcess.totalPss)/1024
                val nativePss = pssOfOurProcess.nativePss/1024
                val otherPss = pssOfOurProcess.otherPss/1024
                val response = JSONObject()
                response.put("usedMemory", usedPss)
                response.put("freeMemory", availableMegs)
                // Packs Java heap used, native PSS and other PSS into one underscore-joined
                // string, such as "45_80_30".
                response.put("extraInfo", "${usedMemory}_${nativePss}_${otherPss}")
                val memCalResponse = CruxNativeResponse(d = response)
                callbacks?.onMemoryInfoReceived(memCalResponse)
            } catch (e: Exception){
                Log.error("MemoryInfo", e.toString())
                val memCalResponse = CruxNativeResponse(false, JSONObject())
                callbacks?.onMemoryInfoReceived(memCalResponse)
            }
        }
    }

    fun initProfiler(bridgeCallConfig: JSONObject?){
        BridgeCallProfiler.initBridgeCallProfilerWithConfig(bridgeCallConfig)
    }

    fun recordBridgeCall(direction: String, classString: String?, methodString: String?){
        BridgeCallProfiler.recordBridgeCall(direction, classString, methodString)
    }

    fun getBridgeCallDataForSave(){
        val payload = BridgeCallProfiler.getBridgeCallProfilerPayloadForSave()
        // Only a successful payload reaches the callback, and a failure is just logged.
        if (payload.s){
            callbacks?.onBridgeCallDataReady(payload)
        }else{
            Log.error("psProfiler", "Error in getBridgeCallDataForSave")
        }
    }
    fun updateDailyInfo() {
        val payload = BridgeCallProfiler.getBridgeCallProfilerPayloadForSave()
        if (payload.s){
            callbacks?.onDailyInfoUpdated(payload)
            // The payload is handed to onDailyInfoUpdated before
            // BridgeCallProfiler.updateDailyInfo is called.
            BridgeCallProfiler.updateDailyInfo()
        }else{
            Log.error("psProfiler", "Error in getBridgeCallDataForSave")
        }
    }
}
