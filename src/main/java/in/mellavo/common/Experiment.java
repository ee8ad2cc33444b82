/*
 * Keeps experiment variant assignments in one static map, filled from the JSON local-storage file
 * named by Constants.EXPERIMENTS_FILE, whose "arr" holds expName/chosenVariant pairs. setContext
 * must be called before get, or get throws. Each get call reloads the file into the map and
 * records whether that load succeeded. Static lookups read the map directly, so they answer "0"
 * for any experiment not yet loaded.
 */
package in.mellavo.common;

import android.content.Context;

import in.mellavo.Constants;
import in.mellavo.GameSpecific;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Experiment {
    private static Experiment experiment;
    private static boolean loaded = false;
    private static Context context = null;
    /**
     * Shared by every static accessor. Loads add or overwrite entries but never remove any, so
     * entries from earlier loads persist.
     */
    private static HashMap<String, String> map = new HashMap<String, String>();
    private String chosenVariant = null;
    private String chosenExp = null;


    private Experiment() {
    }

    public static boolean doesExpExist(String name) {
        return map.containsKey(name);
    }

    /**
     * Every call reloads the file, and loaded reflects only the most recent attempt.
     */
    public static Experiment get() throws Exception {
        if (context == null)
            throw new Exception("Experiment context must be initialized before asking for Experiment object.");
        if (experiment == null)
            experiment = new Experiment();
        loaded = experiment.load();
        return experiment;
    }

    public static String getChosenVariant(String expName) {
        if (map.containsKey(expName))
            return map.get(expName);
        return "0";
    }

    /**
     * Returns the live map rather than a copy, so changes a caller makes alter later lookups.
     */
    public static HashMap getExpMap() {
        return map;
    }

    public static boolean getLoaded() {
        return loaded;
    }

    /**
     * Any storage or parse exception returns false, but entries put before the failure stay in the
     * map. For example, if the third element lacks "chosenVariant", the first two are kept.
     */
    private boolean load() {
        try {
            String s = GameSpecific.loadFromLocalStorage(Constants.EXPERIMENTS_FILE);
            JSONObject jobj = new JSONObject(s);
            JSONArray jarr = jobj.getJSONArray("arr");
            for (int i = 0; i < jarr.length(); i++) {
                JSONObject jsonObject = jarr.getJSONObject(i);
                String expName = jsonObject.getString("expName");
                String chosenVariant = jsonObject.getString("chosenVariant");
                map.put(expName, chosenVariant);
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static void setContext(Context context) {
        Experiment.context = context;
    }
}
