/*
 * A lazily created singleton that exposes fields of the runtime config kept in local storage.
 * setContext must run first, because get throws while the context is null. Each call to get then
 * reloads the stored JSON, so the values follow the latest saved config.
 */
package in.mellavo;

import android.content.Context;

import in.mellavo.common.Analytics;

import org.json.JSONObject;

public class WTRuntime {
    private static Context context;
    private static WTRuntime WTRuntime = null;
    private JSONObject dynamicRuntime;

    private WTRuntime() {
        dynamicRuntime = new JSONObject();
    }

    public static WTRuntime get() throws Exception {
        if (context == null) {
            throw new Exception("WTRuntime context must be initialized before asking for WTRuntime object.");
        }

        if (WTRuntime == null) {
            WTRuntime = new WTRuntime();
        }

        // A failed load keeps the previous dynamicRuntime, which starts as an empty object.
        WTRuntime.load();
        return WTRuntime;
    }

    private boolean load() {
        try {
            String strData = GameSpecific.loadFromLocalStorage(Constants.RUNTIME_CONFIG_FILE);
            dynamicRuntime = new JSONObject(strData);
        } catch (Exception e) {
            Analytics.logException(e);
            return false;
        }
        return true;
    }

    public static void setContext(Context appContext) {
        context = appContext;
    }

    /**
     * Returns null when rawRuntime or the key is missing, or when reading the value as a string
     * fails.
     */
    public String getFieldValue(String key) {
        String value = null;
        try {
            JSONObject rt = dynamicRuntime.getJSONObject("rawRuntime");
            if (rt.has(key)) {
                value = rt.getString(key);
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }

        return value;
    }

}
