package in.mellavo.pspn;

import android.content.Context;

import in.mellavo.PSPNGameSpecific;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Daily-quest and xpromo notification data cache, stored through
 * PSPNGameSpecific.loadFromLocalStorage / saveToLocalStorage.
 */
public class Quests {
    private boolean shouldShowDailyQuestNotif = false;
    private boolean isDailyQuestCompleted = false;
    private long dailyQuestUnlockTime = 0;
    private boolean shouldObeyGlobalNotifCap = true;
    private int xpromoNotifCap = 0;
    private JSONObject xpromoNotifInformation = new JSONObject();
    private JSONArray xpromoNotifAlarmsInformation = new JSONArray();
    private boolean shouldSetXpromoAlarm = false;
    /**
     * One shared instance. Context is static and must be set through setContext before get().
     */
    private static Quests quests;
    private static Context context;
    private ArrayList<String> xpromoNotifStrings = new ArrayList<>();
    private ArrayList<Double> xpromoNotifRewards = new ArrayList<>();
    private ArrayList<Integer> xpromoNotifRewardType = new ArrayList<>();

    private Quests() {}

    /**
     * Gets this singleton instance of the game object. A context must have
     * been set using the setContext method before using this.
     * @return This object.
     */
    public static Quests get() throws Exception {
        // Throws until setContext has been called with a non-null context.
        if (context == null) {
            throw new Exception("Quest context must be initialized before asking for game object.");
        }
        if (quests == null) {
            quests = new Quests();
        }
        // Storage is reread on every get(). Keys absent from storage leave the fields holding
        // their earlier values.
        quests.load();
        return quests;
    }

    /**
     * Returns whether or not the context is set.
     * @return True if the context is set, otherwise false.
     */
    public static boolean isContextSet() {
        return context != null;
    }

    /**
     * Load the daily quest data (both notifs and server)if it exists.
     * @return True if saved information exists, false otherwise.
     */
    private boolean load() {
        try {
            String savedDataJsonString = PSPNGameSpecific.loadFromLocalStorage(PSPNGameSpecific.QUESTS_NOTIF_DATA);
            // QUESTS_NOTIF_DATA, written by saveNotifData, wins. QUESTS_DATA is read only when it
            // is null or empty.
            if (savedDataJsonString == null || savedDataJsonString.equals("")) {
                savedDataJsonString = PSPNGameSpecific.loadFromLocalStorage(PSPNGameSpecific.QUESTS_DATA);
                // An empty QUESTS_DATA string passes this check. The JSONObject parse then throws,
                // and load() returns false.
                if (savedDataJsonString == null) {
                    return false;
                }
            }
            JSONObject savedData = new JSONObject(savedDataJsonString);
            // isNull is true for both a missing key and a JSON null, and either leaves the field
            // unchanged.
            if (!savedData.isNull("shouldShowDailyQuestNotif")) {
                shouldShowDailyQuestNotif = savedData.getBoolean("shouldShowDailyQuestNotif");
            }
            if (!savedData.isNull("isDailyQuestCompleted")) {
                isDailyQuestCompleted = savedData.getBoolean("isDailyQuestCompleted");
            }
            if (!savedData.isNull("dailyQuestUnlockTime")) {
                dailyQuestUnlockTime = savedData.getLong("dailyQuestUnlockTime");
            }
            // Come-back notif data stored by saveXpromoNotifData takes precedence over any
            // xpromoNotifs inside the quest data.
            String xpromoComeBackNotifData = PSPNGameSpecific.loadFromLocalStorage(PSPNGameSpecific.QUESTS_COME_BACK_NOTIF);
            if (xpromoComeBackNotifData != null && !xpromoComeBackNotifData.equals("")) {
                JSONObject xpromoNotif = new JSONObject(xpromoComeBackNotifData);
                setUpXpromoNotifInformation(xpromoNotif);
            } else {
                setUpXpromoNotifInformation(savedData);
            }
            return true;
        } catch (Exception e) {
            PSPNGameSpecific.logException(e);
            return false;
        }
    }

    /**
     * Static method to save the daily quest notification information.
     * @param lDailyQuestUnlockTime The time for the daily quest to unlock.
     * @param bShouldShowDailyQuestNotif Whether or not to show the daily quest notifications.
     * @param bIsDailyQuestCompleted Whether or not the daily quest has been completed.
     */
    public static void saveNotifData(int lDailyQuestUnlockTime, boolean bShouldShowDailyQuestNotif,
                                               boolean bIsDailyQuestCompleted) {
        try {
            JSONObject args = new JSONObject();
            args.put("shouldShowDailyQuestNotif", bShouldShowDailyQuestNotif);
            args.put("isDailyQuestCompleted", bIsDailyQuestCompleted);
            // This is stored as an int, and load() reads it back with getLong.
            args.put("dailyQuestUnlockTime", lDailyQuestUnlockTime);
            PSPNGameSpecific.saveToLocalStorage(PSPNGameSpecific.QUESTS_NOTIF_DATA, args.toString());
        } catch (Exception e) {
            PSPNGameSpecific.logException(e);
        }
    }

    /**
     * Returns the reward amount for the specified notif Type
     * @param notifType takes integer defining which type of notif is to be shown
     * @return The reward amount to be shown in notif text
     */
    public double getNotifRewardForType(int notifType){
        // A notifType at or beyond the list size gives 0.0 instead of throwing. getNotifRewardType
        // and getNotifStringForType default the same way, to 0 and "".
        return notifType < xpromoNotifRewards.size() ? xpromoNotifRewards.get(notifType) : 0.0;
    }

    /**
     * Returns the reward type for the specified notif Type
     * @param notifType takes integer defining which type of notif is to be shown
     * @return The reward type of the reward to be shown in notif text
     */
    public int getNotifRewardType(int notifType){
        return notifType < xpromoNotifRewardType.size() ? xpromoNotifRewardType.get(notifType) : 0;
    }

    /**
     * Returns the notif string for the specified notif Type
     * @param notifType takes integer defining which type of notif is to be shown
     * @return The string of the specified notif type
     */
    public String getNotifStringForType(int notifType){
        return notifType < xpromoNotifStrings.size() ? xpromoNotifStrings.get(notifType) : "";
    }

    /**
     * Returns whether the xpromo notifs should obey the global notif cap.
     * @return True if the global notif cap applies.
     */
    public boolean getShouldObeyGlobalNotifCap() {
        return shouldObeyGlobalNotifCap;
    }

    /**
     * Returns the dailyQuestUnlockTime from the notif data.
     * @return The dailyQuestUnlockTime from the notif data.
     */
    public long getDailyQuestUnlockTime() {
        return this.dailyQuestUnlockTime;
    }

    /**
     * Returns isDailyQuestCompleted from the notif data.
     * @return isDailyQuestCompleted from the notif data.
     */
    public boolean getIsDailyQuestCompleted() {
        return this.isDailyQuestCompleted;
    }

    /**
     * Gets should show daily quest notification.
     * @return Value of should show daily quest notification.
     */
    public boolean getShouldShowDailyQuestNotif() {
        return shouldShowDailyQuestNotif;
    }

    /**
     * Returns boolean defining whether the alarm for today's notification needs to be set or not
     * @return boolean defining whether the alarm for today's notification needs to be set or not
     */
    public boolean isShouldSetXpromoAlarm(){
        return shouldSetXpromoAlarm;
    }

    /**
     * Returns the notif capping value.
     * @return notif capping value.
     */
    public int getXpromoNotifCap(){
        return xpromoNotifCap;
    }

    /**
     * initializes the variables required for creating xpromo notifs information
     * @param xpromoNotifObject JSON Object created with the notifs data received from server
     **/
    public void setUpXpromoNotifInformation(JSONObject xpromoNotifObject){
        try {
            // Without an xpromoNotifs object, no xpromo field changes.
            if (!xpromoNotifObject.isNull("xpromoNotifs")){
                xpromoNotifInformation = xpromoNotifObject.getJSONObject("xpromoNotifs");
                if (!xpromoNotifInformation.isNull("xpromoNotfInformation"))
                    xpromoNotifAlarmsInformation = xpromoNotifInformation.getJSONArray("xpromoNotfInformation");

                if (!xpromoNotifInformation.isNull("xpromoNotifCap"))
                    xpromoNotifCap = xpromoNotifInformation.getInt("xpromoNotifCap");

                // 1 means true and any other int means false. A boolean is used as is. Any other
                // type, such as 1.0 or "1", is logged and gives false.
                if (!xpromoNotifInformation.isNull("globalNotifCap")) {
                    Object globalNotifCapValue = xpromoNotifInformation.get("globalNotifCap");
                    try {
                        if (globalNotifCapValue instanceof Integer) {
                            shouldObeyGlobalNotifCap = xpromoNotifInformation.getInt("globalNotifCap") == 1;
                        } else if (globalNotifCapValue instanceof Boolean) {
                            shouldObeyGlobalNotifCap = xpromoNotifInformation.getBoolean("globalNotifCap");
                        } else {
                            throw new Exception("XpromoNotifs globalNotifCap exception " + globalNotifCapValue.toString() );
                        }
                    } catch (Exception e) {
                        PSPNGameSpecific.logException(e);
                        shouldObeyGlobalNotifCap = false;
                    }
                }


                if (!xpromoNotifInformation.isNull("shouldSetXpromoAlarm"))
                    shouldSetXpromoAlarm = xpromoNotifInformation.getBoolean("shouldSetXpromoAlarm");

                // Each list present is cleared and refilled. Index i in notifString, notifRewards
                // and notifRewardType all describe notif type i.
                if (!xpromoNotifInformation.isNull("notifString")){
                    JSONArray xpromoNotifStringArray = xpromoNotifInformation.getJSONArray("notifString");
                    xpromoNotifStrings.clear();
                    for (int i=0; i<xpromoNotifStringArray.length(); i++)
                        xpromoNotifStrings.add(xpromoNotifStringArray.getString(i));
                }

                if (!xpromoNotifInformation.isNull("notifRewards")){
                    JSONArray xpromoNotifRewardsArray = xpromoNotifInformation.getJSONArray("notifRewards");
                    xpromoNotifRewards.clear();
                    for (int i=0; i<xpromoNotifRewardsArray.length(); i++) {
                        xpromoNotifRewards.add(xpromoNotifRewardsArray.getDouble(i));
                    }
                }

                if (!xpromoNotifInformation.isNull("notifRewardType")){
                    JSONArray xpromoRewardTypeArray = xpromoNotifInformation.getJSONArray("notifRewardType");
                    xpromoNotifRewardType.clear();
                    for (int i=0; i<xpromoRewardTypeArray.length(); i++) {
                        xpromoNotifRewardType.add(xpromoRewardTypeArray.getInt(i));
                    }
                }
            }
        }catch (Exception e){
            PSPNGameSpecific.logException(e);
        }

    }

    /**
     * Returns the xpromo notif information
     * @return json array of notif information
     */
    public JSONArray getXpromoNotifAlarmsInformation(){
        return xpromoNotifAlarmsInformation;
    }

    public static void saveXpromoNotifData(String xPromoNotifData)  {
        try {
            // Parsing first means invalid JSON is only logged and nothing is stored. Valid input
            // is stored in re-serialized form.
            JSONObject jsonObject = new JSONObject(xPromoNotifData);
            PSPNGameSpecific.saveToLocalStorage(PSPNGameSpecific.QUESTS_COME_BACK_NOTIF, jsonObject.toString());
        } catch (Exception e) {
            PSPNGameSpecific.logException(e);
        }
    }

    /**
     * Sets the context for this object. Must be done before using.
     * @param lContext Usually the main activity.
     */
    public static void setContext(Context lContext) {
        context = lContext;
    }
}
