package in.mellavo.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Key/value targeting data for the Verve (Pubnative) ads, such as the install campaign that
 * attribution reports (pn_campaign).
 */
public class PubnativeLib {
    private static final Map<String, String> targeting = new ConcurrentHashMap<>();

    public static void set(String key, String value) {
        targeting.put(key, value);
    }
}
