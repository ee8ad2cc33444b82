/*
 * Keeps the raw runtime config in a static JSONObject and serves typed lookups from it. init
 * stores the context and then calls load. load replaces rawRuntime with the stored file's
 * "rawRuntime" object, or returns false on a read or parse failure and keeps the previous value.
 * Missing keys yield null for strings and 0 for ints, except 1 for psciMaxRv2.
 */
package in.mellavo.common;

import android.content.Context;

import in.mellavo.Constants;
import in.mellavo.GameSpecific;

import org.json.JSONObject;

public class PSRuntime {
    private static Context context;
    /**
     * Starts as an empty object, so lookups made before a successful load return defaults.
     */
    private static JSONObject rawRuntime = new JSONObject();

    public static void init(Context c) {
        setContext(c);
        load();
    }

    public static void setContext(Context context) {
        PSRuntime.context = context;
    }

    public static boolean load() {
        // Load the runtime config.
        try {
            JSONObject jsonObject;
            String text = GameSpecific.loadFromLocalStorage(Constants.RUNTIME_CONFIG_FILE);
            jsonObject = new JSONObject(text);
            if (jsonObject.has("rawRuntime")) {
                rawRuntime = jsonObject.getJSONObject("rawRuntime");
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    public static String getRawRuntimeString(String key) {
        String defaultVal = null;
        if (rawRuntime == null) {
            return defaultVal;
        }
        try {
            if (rawRuntime.has(key)) {
                // getString also returns non-string values, such as numbers, as their text form.
                defaultVal = rawRuntime.getString(key);
            }

        } catch (Exception e) {
            Analytics.logException(e);
        }
        return defaultVal;
    }

    public static int getRawRuntimeInt(String key) {
        int defaultVal = 0;
        if(key.equals("psciMaxRv2"))
        {
            defaultVal = 1;
        }
        if (rawRuntime == null) {
            return defaultVal;
        }
        try {
            if (rawRuntime.has(key)) {
                // A value that cannot be read as an int is logged, and the default is returned.
                defaultVal = rawRuntime.getInt(key);
            }

        } catch (Exception e) {
            Analytics.logException(e);
        }
        return defaultVal;
    }
}
