/*
 * Receives the profiler SDK callbacks registered in PsProfilerBridge.initialise. Bridge call data
 * is persisted under PsProfilerBridge's storage key, the same key initialise loads from. Daily and
 * memory info are forwarded to JS callback names.
 */
package in.mellavo.crux.psProfiler;

import androidx.annotation.NonNull;

import co.mellavo.crux_sdk_android.psProfiler.PsProfilerCallback;
import co.mellavo.crux_sdk_android.utils.CruxNativeResponse;

import in.mellavo.CruxGameSpecific;
import in.mellavo.Util;

/**
 * Forwards PsProfilerPlugin callbacks to JS and persists bridge call data.
 */
public class PsProfilerCallbacks extends PsProfilerCallback {

    @Override
    public void onBridgeCallDataReady(@NonNull CruxNativeResponse response) {
        new StringBuilder().append("onBridgeCallDataReady called with response: ")
                .append(response.toJSONObject().toString());
        // Saves the full response JSON, replacing whatever was stored under the key before.
        CruxGameSpecific.persistBridgeCallData(PsProfilerBridge.CRUX_BCP_DATA_STORAGE_KEY, response.toJSONObject().toString());
    }

    @Override
    public void onDailyInfoUpdated(@NonNull CruxNativeResponse response) {
        // JS is notified first, then the stored data is overwritten with an empty object, so the
        // next load starts from nothing.
        Util.sendJSCallBack("cruxObj.bridges.psProfiler.onDailyInfoUpdated", response.toJSONObject().toString());
        // Reset the persisted bridge call data.
        CruxGameSpecific.persistBridgeCallData(PsProfilerBridge.CRUX_BCP_DATA_STORAGE_KEY, "{}");
    }

    @Override
    public void onMemoryInfoReceived(@NonNull CruxNativeResponse response) {
        // Memory info is only forwarded to JS; nothing is persisted.
        Util.sendJSCallBack("cruxObj.bridges.psProfiler.onMemoryInfoReceived", response.toJSONObject().toString());
    }
}
