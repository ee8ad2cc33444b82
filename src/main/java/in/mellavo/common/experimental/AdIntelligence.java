package in.mellavo.common.experimental;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import in.mellavo.GameSpecific;

import org.json.JSONObject;

/**
 * Experimental: records the device signals that ad decisions weigh (memory class, low-RAM device,
 * cores) in the local storage shared with the game, once per start.
 */
public class AdIntelligence {
    static final String SIGNALS_FILE = "wr_ad_intelligence.json";

    public static void init(Activity activity) {
        try {
            ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            JSONObject signals = new JSONObject();
            signals.put("memoryClass", am.getMemoryClass());
            signals.put("lowRam", am.isLowRamDevice());
            signals.put("cores", Runtime.getRuntime().availableProcessors());
            GameSpecific.saveToLocalStorage(SIGNALS_FILE, signals.toString());
        } catch (Exception e) {
            // Without the signals the ad decisions keep their defaults.
        }
    }
}
