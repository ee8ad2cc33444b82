/*
 * Tracks one jigsaw event in static fields and answers whether a notification should be scheduled
 * or is due today. load copies values from the "jigsawData" object stored under
 * Constants.SINGLE_EVENTS_DATA_FILE. Both predicates compare Util.getCurrentTimestamp() against
 * the loaded times, and the defaults keep both false until load supplies values.
 */
package in.mellavo;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

public class SingleEvent {
    private static long jigsawEventEndTime = 0;
    private static long jigsawEventStartTime = 0;
    private static long jigsawEventNotificationMidNightTime = 0;
    /**
     * Starts at 5 and is replaced by the stored value when present.
     */
    private static int jigsawNotifEndDiffHoursVal = 5;
    private static boolean isJigsawIntroPopupShown = false;
    private static boolean isJigsawEventRunningOnClient = false;
    /**
     * Defaults to true, which on its own keeps both predicates false before a successful load.
     */
    private static boolean isJigsawEndedOnClient = true;
    private static int numJigsawPiecesCollected = 0;

    public static long getJigsawEventEndTime() {
        return jigsawEventEndTime;
    }
    public static int getNumJigsawPiecesCollected() { return numJigsawPiecesCollected; }
    public static int getJigsawNotifEndDiffHoursVal() { return jigsawNotifEndDiffHoursVal; }
    /**
     * True only for an event that is shown, running and not ended, has started, and whose
     * notification day starts at jigsawEventNotificationMidNightTime; with that midnight at 1000,
     * the times 1000 to 87399 qualify.
     */
    public static boolean isDayForJigsawNotification() {
        long currentTime = Util.getCurrentTimestamp();
        if (isJigsawIntroPopupShown && isJigsawEventRunningOnClient && !isJigsawEndedOnClient // event shown and started, not ordered to hide
                && (currentTime >= jigsawEventStartTime) && (currentTime >= jigsawEventNotificationMidNightTime)
                && (currentTime < (jigsawEventNotificationMidNightTime + 86400)) // within one day of the notification midnight
        ) {
            return true;
        }
        return false;
    }
    /**
     * Every key is optional, and a missing one keeps the current value; the stored name
     * isJigsawStartPopupShown feeds isJigsawIntroPopupShown. Returns false when the stored text
     * does not parse or has no jigsawData, but fields set before a failure keep their new values.
     */
    public static boolean load() {
        try {
            String savedData = Cocos2dxLocalStorage.getItem(Constants.SINGLE_EVENTS_DATA_FILE);
            JSONObject json = new JSONObject(savedData);
            JSONObject jigsawJson = json.getJSONObject("jigsawData");
            if (jigsawJson.has("isJigsawStartPopupShown")) {
                isJigsawIntroPopupShown = jigsawJson.getBoolean("isJigsawStartPopupShown");
            }
            if (jigsawJson.has("jigsawEventStartTime")) {
                jigsawEventStartTime = jigsawJson.getLong("jigsawEventStartTime");
            }
            if (jigsawJson.has("jigsawEventEndTime")) {
                jigsawEventEndTime = jigsawJson.getLong("jigsawEventEndTime");
            }
            if (jigsawJson.has("isJigsawEventRunningOnClient")) {
                isJigsawEventRunningOnClient = jigsawJson.getBoolean("isJigsawEventRunningOnClient");
            }
            if (jigsawJson.has("isJigsawEndedOnClient")) {
                isJigsawEndedOnClient = jigsawJson.getBoolean("isJigsawEndedOnClient");
            }
            if (jigsawJson.has("numJigsawPiecesCollected")) {
                numJigsawPiecesCollected = jigsawJson.getInt("numJigsawPiecesCollected");
            }
            if (jigsawJson.has("jigsawNotifEndDiffHoursVal")) {
                jigsawNotifEndDiffHoursVal = jigsawJson.getInt("jigsawNotifEndDiffHoursVal");
            }
            if (jigsawJson.has("jigsawEventNotificationMidNightTime")) {
                jigsawEventNotificationMidNightTime = jigsawJson.getInt("jigsawEventNotificationMidNightTime");
            }

        } catch (Exception e) {
            return false;
        }
        return true;
    }
    /**
     * The window is half-open: true from jigsawEventStartTime up to, but not at,
     * jigsawEventEndTime, under the same shown, running and not-ended flags.
     */
    public static boolean shouldSetJigsawNotification() {
        long currentTime = Util.getCurrentTimestamp();
        if (isJigsawIntroPopupShown && isJigsawEventRunningOnClient && !isJigsawEndedOnClient // event shown and started, not ordered to hide
                && (currentTime >= jigsawEventStartTime) && (currentTime < jigsawEventEndTime)
                ) {
            return true;
        }
        return false;
    }
}
