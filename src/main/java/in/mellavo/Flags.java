/*
 * Keeps one in-memory set of notification timestamps, notification indices, a CPU usage reading
 * and a few screen values, and round-trips most of them through a JSON string kept in local
 * storage under Constants.NATIVE_FLAGS_FILE. setContext must run before get. get creates the
 * instance on first use and reloads the stored JSON on every call, so values changed through
 * setters but not yet saved are replaced by the stored ones. save writes the persisted fields
 * back, and updateCpuUsage is a load, change, save cycle built on those same two methods.
 */
package in.mellavo;

import android.content.Context;
import android.util.Log;

import in.mellavo.common.Analytics;
import in.mellavo.common.Track;

import org.json.JSONObject;

public class Flags {
    /**
     * Created lazily by get and never cleared, so every caller shares this one instance.
     */
    private static Flags flags = null;
    /**
     * Read only as a readiness check in get.
     */
    private static Context context = null;
    private long lastDailyNotif = 0, lastSenderNotif = 0, lastProcessing = 0, lastWrite = 0;
    /**
     * showScreen starts at -1; showScreen, showScreenQuestId and friendsFetched are never written
     * by save or read by load, so they exist only in memory.
     */
    private int showScreen = -1, morningNotifInd = 0, eveningNotifInd = 0, lastCpuUsage = 0;
    
    private long lastEarlyEveningNotif = 0;
    private long lastEODNotif = 0;
    private String tryReferrer = "";
    private String showScreenQuestId = "";
    /**
     * Filled from the stored wInfo key; save stores its wName argument under that key instead of
     * this field.
     */
    private String wInfo = null;

    private boolean friendsFetched = false;

    private Flags() {
    }

    public static Flags get() throws Exception {
        if (context != null) {
            if (flags == null) {
                flags = new Flags();
            }
            flags.load();
            return flags;
        }
        // Thrown while setContext has not yet been given a non-null context.
        throw new Exception("Flags context must be initialized before asking for flags object.");
    }

    public static void setContext(Context newContext) {
        context = newContext;
    }

    public int getEveningNotifInd() {
        return eveningNotifInd;
    }

    public long getLastDailyNotif() {
        return lastDailyNotif;
    }

    public long getLastEODNotif() {
        return lastEODNotif;
    }

    public long getLastEarlyEveningNotif() {
        return lastEarlyEveningNotif;
    }

    public long getLastSenderNotif() {
        return lastSenderNotif;
    }

    public int getMorningNotifInd() {
        return morningNotifInd;
    }

    public int getShowScreen() {
        return showScreen;
    }

    public String getShowScreenQuestId() {
        return showScreenQuestId;
    }

    /**
     * This method loads persisted flags from local storage
     *
     * @return a boolean showing result of the operation
     */
    public boolean load() {
        String flagsString = "";
        try {
            flagsString = GameSpecific.loadFromLocalStorage(Constants.NATIVE_FLAGS_FILE);
            JSONObject savedFlags = new JSONObject(flagsString);
            // getLong and getInt throw on a missing or mistyped key, so a file without, say,
            // lastEODNotif still updates every field read before it, then returns false with wInfo
            // unchanged.
            lastDailyNotif = savedFlags.getLong("lastDailyNotif");
            lastSenderNotif = savedFlags.getLong("lastSenderNotif");
            lastProcessing = savedFlags.getLong("lastProcessing");
            lastWrite = savedFlags.getLong("lastWrite");
            tryReferrer = savedFlags.getString("tryReferrer");
            lastCpuUsage = savedFlags.getInt("lastCpuUsage");

            morningNotifInd = savedFlags.getInt("morningNotifInd");
            eveningNotifInd = savedFlags.getInt("eveningNotifInd");
            lastEarlyEveningNotif = savedFlags.getLong("lastEarlyEveningNotif");
            lastEODNotif = savedFlags.getLong("lastEODNotif");
            wInfo = savedFlags.getString("wInfo");

            return true;
        } catch (Exception e) {
            // An absent or unparsable file ends here too; the text is empty in the log line if the
            // read itself failed.
            Log.e("TripCross", "No data for flags yet." + flagsString);
        }
        return false;
    }

    /**
     * This method persists the flags to local storage
     *
     * @return a boolean showing result of the operation
     */
    public boolean save(String wName) {
        JSONObject s = new JSONObject();
        try {
            s.put("lastDailyNotif", this.getLastDailyNotif());
            s.put("lastSenderNotif", this.getLastSenderNotif());
            s.put("lastProcessing", lastProcessing);
            s.put("tryReferrer", tryReferrer);
            s.put("lastCpuUsage", lastCpuUsage);

            s.put("morningNotifInd", morningNotifInd);
            s.put("eveningNotifInd", eveningNotifInd);
            s.put("lastEarlyEveningNotif", lastEarlyEveningNotif);
            s.put("lastEODNotif", lastEODNotif);
            s.put("wInfo", wName);
            // lastWrite changes in memory before the write, so it is updated even if
            // saveToLocalStorage then throws.
            lastWrite = Util.getCurrentTimestampMs();
            s.put("lastWrite", lastWrite);
            // A debug counter tagged with wName is sent on each save that gets this far, before
            // the write itself.
            Track.trackCounter("debug", "nf", "write", wName, "", "", "", "", "");
            GameSpecific.saveToLocalStorage(Constants.NATIVE_FLAGS_FILE, s.toString());
            return true;
        } catch (Exception e) {
            // Failure is reported through Analytics and signalled by false; in-memory values are
            // kept.
            Analytics.logException(e);
            return false;
        }
    }

    public void setEveningNotifInd(int eveningNotifInd) {
        this.eveningNotifInd = eveningNotifInd;
    }

    public void setFriendsFetched(boolean friendsFetched) {
        this.friendsFetched = friendsFetched;
    }

    public void setLastDailyNotif(long lastDailyNotif) {
        this.lastDailyNotif = lastDailyNotif;
    }

    public void setLastEODNotif(long lastEODNotif) {
        this.lastEODNotif = lastEODNotif;
    }

    public void setLastEarlyEveningNotif(long lastEarlyEveningNotif) {
        this.lastEarlyEveningNotif = lastEarlyEveningNotif;
    }

    public void setLastSenderNotif(long lastSenderNotif) {
        this.lastSenderNotif = lastSenderNotif;
    }

    public void setMorningNotifInd(int morningNotifInd) {
        this.morningNotifInd = morningNotifInd;
    }

    public void setShowScreen(int screen) {
        this.showScreen = screen;
    }

    public void setShowScreenQuestId(String questId) {
        this.showScreenQuestId = questId;
    }

    public void setTryReferrer(String val) {
        this.tryReferrer = val;
    }

    public void updateCpuUsage() {
        // Loading first means the written file differs from the stored one only in the CPU figure
        // and lastWrite; any unsaved setter changes are dropped.
        load();
        float cpuUsage = Util.readCpuUsage();
        // Stored as a rounded hundredfold integer: a reading of 0.237 becomes 24.
        lastCpuUsage = Math.round(cpuUsage * 100);
        save("flags");
    }
}
