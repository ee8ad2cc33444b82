/*
 * Counts bridge calls per method key in three directions (native to JS, native to Dart, Dart to
 * native) and builds a JSON summary of totals and the busiest methods.
 * initBridgeCallProfilerWithConfig sets bcpEnabled and topMethodCount; while disabled,
 * recordBridgeCall does nothing and the save payload is empty with a false flag. Counts build up
 * in mutable maps held by the singleton with no locking, and updateDailyInfo clears all three
 * directions.
 */
package co.mellavo.crux_sdk_android.psProfiler

import co.mellavo.crux_sdk_android.configProvider.ConfigProvider
import co.mellavo.crux_sdk_android.utils.CruxNativeResponse
import co.mellavo.crux_sdk_android.utils.ExceptionHandler
import org.json.JSONObject

object BridgeCallProfiler {
    /**
     * These names both select a direction in recordBridgeCall and key the saved payload.
     */
    private val NATIVE_JS = "NativeJS"
    private val NATIVE_DART = "NativeDart"
    private val DART_NATIVE = "DartNative"

    /**
     * For one direction, total counts every recorded call and methodMap counts per key; both
     * change together in recordCall, so total equals the sum of the map values.
     */
    private data class MethodMapState(
        var total: Int = 0,
        val methodMap: MutableMap<String, Int> = mutableMapOf()
    )

    var topMethodCount: Int = 5
    var bcpEnabled: Boolean = false

    private val nativeToJsMethodMap = MethodMapState()
    private val nativeToDartMethodMap = MethodMapState()
    private val dartToNativeMethodMap = MethodMapState()

    /**
     * Keep only the suffix after the last `/` (e.g. `cordova/plugin/psbridge` -> `psbridge`).
     * When there is no `/`, the whole string is returned.
     */
    private fun lastSegmentOnly(str: String): String {
        if (str.isEmpty()) return str
        val i = str.lastIndexOf("/")
        return if (i >= 0) str.substring(i + 1) else str
    }

    /**
     * Example: class "a/b/Plugin" and method "run" give "Plugin.run"; if only one part is
     * non-empty, that part alone is used, and if both are empty the key is empty and recordCall
     * drops the call.
     */
    private fun buildBridgeCallMethodKey(classString: String?, methodString: String?): String {
        val c = lastSegmentOnly(classString ?: "").takeIf { it.isNotEmpty() }
        val m = lastSegmentOnly(methodString ?: "").takeIf { it.isNotEmpty() }
        return when {
            c != null && m != null -> "$c.$m"
            c == null -> m.orEmpty()
            else -> c
        }
    }

    private fun payloadForDirection(state: MethodMapState): JSONObject {
        // A negative count becomes zero, which leaves the list empty, so methodTopN is an empty
        // string.
        val top = topMethodCount.coerceAtLeast(0)
        // Keeps the top entries sorted ascending so the smallest count sits at index 0
        val sortedEntries = ArrayList<Pair<String, Int>>()
        for ((key, value) in state.methodMap) {
            if (sortedEntries.size < top) {
                sortedEntries.add(key to value)
                sortedEntries.sortBy { it.second }
            } else if (sortedEntries.isNotEmpty() && value > sortedEntries[0].second) {
                sortedEntries[0] = key to value
                sortedEntries.sortBy { it.second }
            }
        }
        sortedEntries.sortByDescending { it.second }
        // Continuing that example, descending order gives "a:3@c:2".
        val methodTopN = sortedEntries.joinToString("@") { "${it.first}:${it.second}" }
        return JSONObject().apply {
            put("total", state.total)
            put("methodTopN", methodTopN)
        }
    }

    private fun recordCall(state: MethodMapState, classString: String?, methodString: String?) {
        try {
            val key = buildBridgeCallMethodKey(classString, methodString)
            if (key.isEmpty()) return
            state.methodMap[key] = (state.methodMap[key] ?: 0) + 1
            state.total += 1
        } catch (e: Exception) {
            ConfigProvider.Log.error(
                "psProfiler",
                "Error in recordCall: $e"
            )
            ExceptionHandler.report(e)
        }
    }

    /**
     * Returns the current bridge-call profiler payload for persistence only when [bcpEnabled] is true.
     * When Bridge Call Profiler is disabled in config, no data is collected or written.
     */
    fun getBridgeCallProfilerPayloadForSave(): CruxNativeResponse {
        if (!bcpEnabled) return CruxNativeResponse(false, JSONObject())
        return try {
            val payload = JSONObject().apply {
                put(NATIVE_JS, payloadForDirection(nativeToJsMethodMap))
                put(NATIVE_DART, payloadForDirection(nativeToDartMethodMap))
                put(DART_NATIVE, payloadForDirection(dartToNativeMethodMap))
            }
            CruxNativeResponse(true, payload)
        } catch (e: Exception) {
            ExceptionHandler.report(e)
            CruxNativeResponse(false, JSONObject())
        }
    }

    /**
     * Applies Bridge Call Profiler options from the given config.
     */
    fun initBridgeCallProfilerWithConfig(bridgeCallConfig: JSONObject?) {
        if (bridgeCallConfig == null) return
        try {
            if (bridgeCallConfig.has("topMethodCount")) {
                // A value that cannot be read as a number falls back to 5.
                topMethodCount = bridgeCallConfig.optInt("topMethodCount", 5)
            }
            if (bridgeCallConfig.has("bpEnabled")) {
                // A value that is neither a boolean nor a "true"/"false" string throws, landing in
                // the catch and leaving bcpEnabled unchanged while any new topMethodCount stays
                // applied.
                bcpEnabled = bridgeCallConfig.getBoolean("bpEnabled")
            }
            ConfigProvider.Log.info(
                "psProfiler",
                "initBridgeCallProfilerWithConfig Done with topMethodCount: $topMethodCount and bcpEnabled: $bcpEnabled"
            )
        } catch (e: Exception) {
            ExceptionHandler.report(e)
            ConfigProvider.Log.error("psProfiler", "Error in initBridgeCallProfilerWithConfig: $e")
        }
    }

    /**
     * Records one bridge call by direction. Updates total and method counts for that direction only.
     * No-op when bridge call profiler is disabled (from config).
     */
    fun recordBridgeCall(direction: String, classString: String?, methodString: String?) {
        if (!bcpEnabled) return
        // Unknown direction strings are ignored without recording anything.
        val target = when (direction) {
            NATIVE_JS -> nativeToJsMethodMap
            NATIVE_DART -> nativeToDartMethodMap
            DART_NATIVE -> dartToNativeMethodMap
            else -> return
        }
        recordCall(target, classString, methodString)
    }

    /**
     * Resets counts for all three directions whether or not bcpEnabled is set; topMethodCount and
     * bcpEnabled are kept.
     */
    fun updateDailyInfo(){
        nativeToJsMethodMap.methodMap.clear()
        nativeToJsMethodMap.total = 0
        nativeToDartMethodMap.methodMap.clear()
        nativeToDartMethodMap.total = 0
        dartToNativeMethodMap.methodMap.clear()
        dartToNativeMethodMap.total = 0
    }
}
