package in.mellavo.crux.psProfiler;

import android.util.Log;

import co.mellavo.crux_sdk_android.psProfiler.PsProfilerPlugin;

import in.mellavo.CruxGameSpecific;
import in.mellavo.crux.Crux;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge helper for PsProfiler. Owns the PsProfilerPlugin instance and
 * exposes its static surface.
 *
 * Bridge-call profiling is only active when enabled in initialise(); every
 * bridge-call entry point here no-ops while bcpEnabled is false.
 */
public class PsProfilerBridge {
    private static final String TAG = "psProfiler";

    /** Local storage key of the persisted bridge call data. */
    public static final String CRUX_BCP_DATA_STORAGE_KEY = "crux_bcp_data.json";

    /**
     * One plugin instance, created at class load, is shared by every static entry point here.
     */
    private static final PsProfilerPlugin psProfilerPlugin = new PsProfilerPlugin();

    /** True after initialise() was called with bridge call profiling enabled. */
    private static boolean bcpEnabled = false;

    /** True once the previous session's bridge call data has been loaded;
     * persisting is held back until then. */
    private static boolean bcpPrevSessionDataLoaded = false;

    /**
     * Registers the native callbacks and, when enabled, configures the
     * bridge call profiler and loads the persisted bridge call data.
     *
     * @param enabledStr "true" to enable bridge call profiling
     * @param topMethodCountStr number of top methods to track, defaults to 5
     */
    public static void initialise(String enabledStr, String topMethodCountStr) {
        // Callbacks are registered whether or not profiling is enabled, so memory and daily info
        // callbacks still reach JS.
        psProfilerPlugin.initialiseCallbacks(new PsProfilerCallbacks());
        try {
            // Case and surrounding spaces are ignored, so " TRUE " enables profiling. Anything
            // else, including null, disables it.
            boolean enabled = parseBool(enabledStr);
            // An empty, null or non-numeric value gives 5.
            int topMethodCount = parseInt(topMethodCountStr, 5);

            if (enabled) {
                JSONObject setupArgs = new JSONObject();
                setupArgs.put("bpEnabled", enabled);
                setupArgs.put("topMethodCount", topMethodCount);
                psProfilerPlugin.initProfiler(setupArgs);
                // This is set only after the config is built and handed to the SDK. If building
                // fails, bcpEnabled stays false and every bridge-call entry point keeps doing
                // nothing.
                bcpEnabled = enabled;

                // Restore previously persisted bridge call data.
                CruxGameSpecific.loadBridgeCallData(CRUX_BCP_DATA_STORAGE_KEY);
            }
        } catch (JSONException ex) {
            // The failure is only logged, and profiling stays off for this session.
            Log.e(TAG, "Error building bridge call profiler config", ex);
        }
    }

    private static boolean parseBool(String value) {
        if (value == null || value.isEmpty()) return false;
        return "true".equals(value.trim().toLowerCase());
    }

    private static int parseInt(String value, int defaultValue) {
        if (value == null || value.isEmpty()) return defaultValue;
        try { return Integer.parseInt(value.trim()); } catch (NumberFormatException e) { return defaultValue; }
    }

    /**
     * Forward a single bridge call to the SDK when bridge call profiling is enabled.
     */
    public static void recordBridgeCall(String direction, String classString, String methodString) {
        if (!bcpEnabled) return;
        psProfilerPlugin.recordBridgeCall(direction, classString, methodString);
    }

    /**
     * Asks the SDK for the bridge call data to save; only once profiling is
     * enabled and the previous session's data has been loaded.
     */
    public static void requestPersistBridgeCallData() {
        // Saving before the previous session's data is restored could overwrite that stored data
        // with this session's partial counts.
        if (bcpEnabled && bcpPrevSessionDataLoaded) {
            // The data reaches storage through PsProfilerCallbacks.onBridgeCallDataReady.
            psProfilerPlugin.getBridgeCallDataForSave();
        }
    }

    /**
     * Until true is passed here, requestPersistBridgeCallData does nothing.
     */
    public static void setPrevSessionDataLoaded(boolean loaded) {
        bcpPrevSessionDataLoaded = loaded;
    }

    /**
     * This is not gated by bcpEnabled, and neither are the timestamp, memory and daily info calls
     * below.
     */
    public static void registerAppStartTimestamp() {
        psProfilerPlugin.registerLoadTimestamp();
    }

    public static String getLoadStartTimestamp() throws JSONException {
        return psProfilerPlugin.getLoadStartTimestamp().toJSONObject().toString();
    }

    public static void getMemoryInfo() {
        psProfilerPlugin.getMemoryInfo(Crux.getContext());
    }

    /**
     * Requests updated daily info from the SDK.
     */
    public static void updateDailyInfo() {
        psProfilerPlugin.updateDailyInfo();
    }

}
