/*
 * Keeps per-slot daily values in a JSON object held in local storage, and sends them to the game
 * server as one caret-separated string. All state is static: mlObj holds the parsed object,
 * lastUpdatedIndex the slot written most recently, and lastUpdatedDate the date of that write.
 * updateIndexes is the entry point. It first syncs by loading, serializing through getMLData,
 * saving and posting, then counts the days passed and calls setMLData for each new slot, wrapping
 * from 6 back to 0, and finally stamps today's date. getMLData lists each array oldest slot first
 * by starting just after lastUpdatedIndex.
 */
package in.mellavo;

import android.util.Log;

import in.mellavo.common.Analytics;
import in.mellavo.common.Controller;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class MachineLearningData {
    private static boolean isLoaded = false;

    /**
     * Date text in the "EEE MMM dd yyyy" pattern; null until load finds the key or updateIndexes
     * stamps it.
     */
    private static String lastUpdatedDate = null;
    /**
     * Parsed storage object used by nearly every method here; it is null until load succeeds, so
     * load must run first.
     */
    private static JSONObject mlObj = null;
    /**
     * Replaced with a new Controller on every sync.
     */
    public static Controller mlDataController = null;
    /**
     * Defaults to 0; updateIndexes treats -1 as no slot written yet.
     */
    private static int lastUpdatedIndex;
    /**
     * Returns whole days from the local midnight that lastUpdatedDate parses to up to now,
     * truncated, so 30 hours gives 1. Any failure, including a null or unparsable date, is logged
     * and gives 0, which updateIndexes reads as no day passed.
     */
    public static long getDiffDays() {
        try {
            Date oldDate = new SimpleDateFormat("EEE MMM dd yyyy").parse(lastUpdatedDate);
            Calendar c = Calendar.getInstance();
            c.setTime(oldDate);

            long oldMillis = c.getTimeInMillis();
            long currentMillis = Calendar.getInstance().getTimeInMillis();

            long diff = currentMillis - oldMillis;

            return TimeUnit.MILLISECONDS.toDays(diff);
        }
        catch (Exception e) {
            Analytics.logException(e);
            e.printStackTrace();
        }
        return 0;
    }

    public static String getMLData() {
        StringBuilder mlDataStr = new StringBuilder();
        try {
            // Optional text fields fall back to an empty string, so their caret-separated
            // positions stay fixed even when a key is absent.
            String refId = mlObj.has("refId") ? mlObj.getString("refId") : "";
            String countryCode = mlObj.has("countryCode") ? mlObj.getString("countryCode") : "";
            String subDivision = mlObj.has("subDivision") ? mlObj.getString("subDivision") : "";
            String city = mlObj.has("city") ? mlObj.getString("city") : "";
            String installNetwork = mlObj.has("installNetwork") ? mlObj.getString("installNetwork") : "";
            String installCampaign = mlObj.has("installCampaign") ? mlObj.getString("installCampaign") : "";
            String installAdGroup = mlObj.has("installAdGroup") ? mlObj.getString("installAdGroup") : "";
            String installCreative = mlObj.has("installCreative") ? mlObj.getString("installCreative") : "";
            String trackingClient = mlObj.has("trackingClient") ? mlObj.getString("trackingClient") : "";
            String deviceModel = mlObj.has("deviceModel") ? mlObj.getString("deviceModel") : "";
            // Fixed header of refId, then "v3", then 31, each ending in a caret; for refId "r" the
            // string begins "r^v3^31^".
            mlDataStr.append(refId);
            mlDataStr.append("^v");
            mlDataStr.append(3);
            mlDataStr.append("^");
            mlDataStr.append(31);
            mlDataStr.append("^");
            // daysSinceInstall and totalMem are required: if either is missing, the exception
            // skips everything after it and the partial string built so far is returned.
            mlDataStr.append(mlObj.getInt("daysSinceInstall"));
            mlDataStr.append("^");
            mlDataStr.append(mlObj.get("totalMem"));
            mlDataStr.append("^");
            // Each array-valued key adds one caret-terminated group, in the order mlObj.keys()
            // yields them, so this part of the layout follows the stored key order.
            Iterator<String> iter = mlObj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                if (mlObj.get(key) instanceof JSONArray) {
                    mlDataStr.append(getOrderedList(mlObj.getJSONArray(key)));
                }
            }
            mlDataStr.append(countryCode);
            mlDataStr.append("^");
            mlDataStr.append(subDivision);
            mlDataStr.append("^");
            mlDataStr.append(city);
            mlDataStr.append("^");
            mlDataStr.append(installNetwork);
            mlDataStr.append("^");
            mlDataStr.append(installCampaign);
            mlDataStr.append("^");
            mlDataStr.append(installAdGroup);
            mlDataStr.append("^");
            mlDataStr.append(installCreative);
            mlDataStr.append("^");
            mlDataStr.append(trackingClient);
            mlDataStr.append("^");
            mlDataStr.append(deviceModel);
            mlDataStr.append("^");
        } catch (Exception e) {
            Analytics.logException(e);
            e.printStackTrace();
        }

        // Empty when mlObj is null, since the first has call throws and is caught.
        return mlDataStr.toString();
    }

    /**
     * Joins the array with colons, starting just after lastUpdatedIndex and wrapping, so the
     * newest slot comes last; for length 7 and lastUpdatedIndex 2 the order is slots
     * 3,4,5,6,0,1,2. An empty array gives "" with no caret, so its group drops out of the output.
     */
    private static String getOrderedList(JSONArray o) {
        int length = o.length();
        if (length == 0)
            return "";
        int i = (lastUpdatedIndex + 1) % length;
        int c = 0;
        StringBuilder a = new StringBuilder();

        try {
            while (c < length) {
                a.append(o.getString(i));
                if (c < length - 1)
                    a.append(":");
                i++;
                i = i % length;
                c++;
            }
        } catch (Exception e) {
            Analytics.logException(e);
            e.printStackTrace();
        }
        // Appended even when a slot fails to read, so a group cut short still ends in a caret.
        a.append("^");
        return a.toString();
    }

    public static void incMLData(String key) {
    }

    /**
     * Replaces mlObj with the stored object, and refreshes lastUpdatedIndex and lastUpdatedDate
     * only for keys that are present, so absent keys keep their earlier in-memory values. It
     * returns false with mlObj unchanged when nothing is stored or the text does not parse.
     */
    public static boolean load() {
        try {
            String strData = GameSpecific.loadFromLocalStorage(Constants.MACHINE_LEARNING_DATA_FILE);
            if(strData == null) {
                return false;
            }
            mlObj = new JSONObject(strData);
            if (mlObj.has("lastUpdatedIndex")) {
                lastUpdatedIndex = mlObj.getInt("lastUpdatedIndex");
            }
            if (mlObj.has("lastUpdatedDate")) {
                lastUpdatedDate = mlObj.getString("lastUpdatedDate");
            }
            return true;

        } catch (Exception e) {
            Analytics.logException(e);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Only failures are logged; a successful response is ignored.
     */
    public static void respHandler(String tag, JSONObject response, Boolean success) {
        if(!success) {
            Log.e(PSPNGameSpecific.TAG, "ml data log: request failure");
        }
    }


    /**
     * Writes mlObj under the same key load reads; mlObj must be non-null here.
     */
    public static void saveMLData() {
        GameSpecific.saveToLocalStorage(Constants.MACHINE_LEARNING_DATA_FILE,mlObj.toString());
    }
    /**
     * Starts slot i as a new day: every array gets 0 at i, hourOfDay gets the current hour, and
     * four balance arrays carry over the value from the previous slot. JSONArray.put with an index
     * past the end pads the array with nulls up to that index.
     */
    public static void setMLData(int i){
        try {
            lastUpdatedIndex = i;
            mlObj.put("lastUpdatedIndex", i);
            Iterator<String> iter = mlObj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                if (mlObj.get(key) instanceof JSONArray) {
                    JSONArray dataArr = (JSONArray) mlObj.get(key);
                    dataArr.put(i, 0);
                }
            }
            // Runs after the zeroing loop, so the hour replaces the 0 just written.
            if (mlObj.has("hourOfDay")) {
                Calendar calendar = Calendar.getInstance();
                int hours = calendar.get(Calendar.HOUR_OF_DAY);
                JSONArray hourOfDayArr = (JSONArray) mlObj.get("hourOfDay");
                hourOfDayArr.put(i, hours);
            }

            // hourOfDay is required from here on: if it is absent, get throws and the carry-over
            // below is skipped, leaving those slots at 0.
            JSONArray hoursArr = (JSONArray) mlObj.get("hourOfDay");
            int len = hoursArr.length();
            // Slots 1 to 6 copy from the slot before them; slot 0 wraps to the last entry, so with
            // seven entries i=0 copies from slot 6.
            int prevIdx = i > 0 && i <= 6 ? i - 1 : len-1;

            // When hourOfDay has a single entry there is no distinct previous slot, so nothing is
            // carried.
            if (len > 1 && prevIdx >= 0) {
                if (mlObj.has("coinBalance")) {
                    // getInt throws if the previous slot is not a number, which stops the
                    // remaining carry-overs.
                    int prevVal = ((JSONArray) mlObj.get("coinBalance")).getInt(prevIdx);
                    JSONArray coinBalArr = (JSONArray) mlObj.get("coinBalance");
                    coinBalArr.put(i, prevVal);
                }
                if (mlObj.has("spinsBalance")) {
                    int prevVal = ((JSONArray) mlObj.get("spinsBalance")).getInt(prevIdx);
                    JSONArray spinsBalArr = (JSONArray) mlObj.get("spinsBalance");
                    spinsBalArr.put(i, prevVal);
                }
                if (mlObj.has("numberOfPuzzlesLeftInCountry")) {
                    int prevVal = ((JSONArray) mlObj.get("numberOfPuzzlesLeftInCountry")).getInt(prevIdx);
                    JSONArray numPuzzLeftArr = (JSONArray) mlObj.get("numberOfPuzzlesLeftInCountry");
                    numPuzzLeftArr.put(i, prevVal);
                }
                if (mlObj.has("numberOfPuzzlesLeftForEOC")) {
                    int prevVal = ((JSONArray) mlObj.get("numberOfPuzzlesLeftForEOC")).getInt(prevIdx);
                    JSONArray numPuzzLeftEOCArr = (JSONArray) mlObj.get("numberOfPuzzlesLeftForEOC");
                    numPuzzLeftEOCArr.put(i, prevVal);
                }
            }

        } catch (Exception e) {
            Analytics.logException(e);
            e.printStackTrace();
        }
    }
    // Wrap json data in final top-level structure and send to server.
    public static void syncMLData() {
        HashMap<String,String> postParams = new HashMap<>();
        // Reloads from storage first, so the string sent reflects the saved state; when nothing is
        // stored, nothing is sent.
        if(!load()){
            Log.e( PSPNGameSpecific.TAG, "ml data log: unable to load file");
            return;
        }
        try {
            String env = Util.isStaging() ? "staging" : "prod";
            JSONObject dataJson = new JSONObject();
            // Same value as PSPNGameSpecific.GAME_ID, sent as a string.
            dataJson.put("gameId", "31");
            dataJson.put("env", env);
            dataJson.put("data", getMLData());
            JSONObject datasets = new JSONObject();
            datasets.put("c", "mlData");
            datasets.put("a", "save");
            datasets.put("d", dataJson);
            postParams.put("data", datasets.toString());
            // Saved before the request goes out, so the local copy is written whatever the
            // request's outcome.
            MachineLearningData.saveMLData();
            MachineLearningData.mlDataController = new Controller(Constants.GAME_SERVER);
            MachineLearningData.mlDataController.sendHttpRequest("mlData", "save", postParams);

        } catch (Exception e) {
            Analytics.logException(e);
            e.printStackTrace();
        }
    }

    // Check the number of days since last update
    // If goes beyond 7 days limit, then only update the latest 7 days
    // If number of days greater than 7 - then we update all the positions of the ml Data
    // If number of days greater than 0 but less than 7, then we update accordingly
    // Last condition - which is pretty normal - is where dates are same and we don't increment anything
    public static void updateIndexes(){
        // Syncs before advancing, so the data sent still holds the slots as they were before this
        // update resets any of them.
        syncMLData();
        try {
            // A missing index, a null date or the literal text "null" all restart at slot 0.
            if(lastUpdatedIndex == -1 || lastUpdatedDate == null || lastUpdatedDate.equals("null")) {
                MachineLearningData.setMLData(0);
            } else {

                long days = getDiffDays();
                if(days > 0) {
                    // Gaps longer than seven days are capped at seven, so each slot is reset at
                    // most once.
                    days = days > 7 ?  7 : days;
                    // offset is the last slot to write, taken modulo 7.
                    long offset = (lastUpdatedIndex+days) % 7;
                    boolean enterLoop = false;
                    // enterLoop marks a run that wraps past 6, which holds off the stop test until
                    // index has passed 6; when lastUpdatedIndex is 6 the first index is already 0,
                    // so no hold is needed.
                    if(offset <= lastUpdatedIndex % 7 && lastUpdatedIndex != 6) {
                        enterLoop = true;
                    }
                    int index = (lastUpdatedIndex + 1) % 7;

                    // Example: lastUpdatedIndex 5 and 3 days give offset 1 and enterLoop true; the
                    // loop writes 6, clears enterLoop there, writes 0, then writes 1 and stops,
                    // three slots in all. With lastUpdatedIndex 2 and 1 day, offset is 3 and only
                    // slot 3 is written.
                    while(true) {
                        MachineLearningData.setMLData(index);
                        if(!enterLoop && index >= offset)
                            break;
                        if(index == 6) {
                            enterLoop = false;
                        }
                        index++;
                        index %=7;
                    }
                }

            }
            // "E" formats the same short day name that getDiffDays parses with "EEE". This also
            // runs when no day has passed, so the date always moves to today; the change is
            // written only when saveMLData next runs.
            SimpleDateFormat formatter = new SimpleDateFormat("E MMM dd yyyy");
            lastUpdatedDate = formatter.format(Calendar.getInstance().getTime());
            mlObj.put("lastUpdatedDate",lastUpdatedDate);
        } catch (Exception e) {
            Analytics.logException(e);
            e.printStackTrace();
        }
    }
}
