/*
 * Keeps one in-memory copy of persisted game state that native Android code reads, mostly to
 * decide which notifications to schedule and when. setContext must run before get. The first get
 * call builds the single instance and fills its fields from a JSON string read from local storage.
 * Later calls reuse that instance and re-read storage only after setGameDataUpdated has raised a
 * static dirty flag. Each field starts at a default and is overwritten only when its key is
 * present in the JSON. The static isFirstLaunch flag, raised when no stored data exists, makes
 * init and onPause send one-time tracking events.
 */
package in.mellavo;

import android.content.Context;

import in.mellavo.common.Analytics;
import in.mellavo.common.Controller;
import in.mellavo.common.Track;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;

/**
 * Only load sets the instance fields. Apart from the two static flags, nothing outside this class
 * can change state, because every public member is either a read-only getter or a static hook.
 */
public class Game {

    /**
     * The single shared instance. get creates it lazily and getInstance reuses it; it stays null
     * until the first get call passes the context check.
     */
    private static Game game;
    /**
     * Only whether this is null matters in this class: get refuses to build the instance until
     * setContext has stored a non-null value.
     */
    private static Context context;

    /**
     * load raises it when neither storage key yields data, and onPause lowers it. Because it is
     * public and static, any code may also change it directly.
     */
    public static boolean isFirstLaunch = false;

    private int lastLogin = 0;
    private int consecutiveLogins = 0;
    private String curCountry = "";
    private String curLevel = "";
    private int puzCompleted = 0;
    private int puzzleCount = 0;
    private boolean isPayer = false;
    private String ansWord = "";
    private int appOpenVersion = 0;
    /**
     * These switches are stored and returned as raw ints, not booleans, so callers compare the
     * number itself.
     */
    private int showDailyPuzzleNotifs = 0;
    private int showDailyPuzzleExpiryNotifs = 0;
    /**
     * A count of minutes, default 60, which getD0NotifTimeWelcomeGift returns unchanged.
     */
    private int d0NotifTriggerDelayInMins = 60;
    private int rewardForWelcomeGiftNotif = 100;
    private boolean isEligibleToShowWelcomeGiftNotif = false;
    private int daysToSendWelcomeGiftLapserNotif = 3;
    private boolean showSpinnerNotifs = false;
    private int showDebugOptions = 0;
    private boolean bonusJarFull = false;

    /**
     * The raw priority string from stored data, returned as is. It stays empty until a
     * "notifsPriority" key is loaded.
     */
    private String notifsPriority = "";
    //default values to be sent in case of live data not available or values not found
    private int allNotificationCap = 5;
    private int eventNotificationCap = 5;
    private boolean shouldShowDailyBonusCalendarNotif = false;
    /**
     * This field, nextDailyRewardDay and numSpinsAvailable default to -1, which callers see
     * whenever the stored data lacks the key.
     */
    private int nextDailyClaimTimestamp = -1;
    private int nextDailyRewardDay = -1;
    private int numSpinsAvailable = -1;
    /**
     * A colon-separated list of numbers that getLetterHuntNotifTimings parses on every call.
     */
    private String letterHuntNotifTimings = "";
    private int letterHuntObjectsRemainingToUnlock = 0;
    /**
     * These three eligibility values are ints rather than booleans, and their getters use names
     * that differ from the storage keys.
     */
    private int isPiggyFullNotifEligible = 0;
    private int isPiggyOnStoreNotifEligible = 0;
    private int isPiggyResetNotifEligible = 0;

    private int piggyResetTimestamp = 0;
    private int curPiggyLevel = 0;

    //D0 D1 notification specific variables
    private boolean isUserEligibleForD0D1Notifs = false;
    private int sessionLimitForD0D1Notifs = 1;
    private int currentSessionNumber = 0;
    /**
     * Stays -1 until a "dForUser" key is loaded.
     */
    private int dForUser = -1;
    private boolean puzzPartiallyComp = false;
    private int numberOfD0D1Notifications = 0;
    private int d0d1NotifDelayAfterSession = 0;
    private String d0d1NotifAnsWord = "";

    //Daily Bonus notifications
    private int nextDailyBonusRewardDay = -1;
    private int nextDailyBonusClaimTimestamp = -1;
    private boolean shouldShowDailyBonusNotif = false;
    private boolean shouldSendDailyBonusMilestoneNotif = false;
    private int dailyBonusNotifSwitch = 1;

    private int dailyBonusRevampVariant = 0;
    private int notifOptsVariant = 0;
    private int notifOptsV2Variant = 0;

    private int totalPuzzlesCount = 0;
    private boolean isInBonusNotifOptsVariant = false;
    private int bonusNotifOptsPriotiySwitch = 0;

    private int dailyQuestNotifCohortEligibility = 8;

    //rewarded videos notif
    private boolean shouldSendRVNotif = false;
    /**
     * Read through getLong, unlike most numeric fields here, which go through getInt, so large
     * values load without being cut to int range.
     */
    private long rewardedVideosNotifTimeOffsetInMillis = 0;
    private int rewardedVideosDailyNotifCap = 1;
    
    private String totdWord = "";
    private int totdProgressLevel = 0;
    /**
     * Defaults to -1 and, like the other long timestamps below, is read through getLong.
     */
    private long totdCooldownEndTimestamp = -1;
    private int totdEventEndTimeStamp = -1;
    
    //GDPR
    private boolean privacyPolicyStatus = false;
    private boolean showPrivacyPolicy = false;
    private boolean userOptedOut = false;
    
    private String gameEnv = "";

    //Welcome Back Lapser Notif
    private int welcomeBackLapserDays = 4;
    private boolean isEligibleForWelcomeBackLapserNotif = false;
    private boolean gdprOptedOut = false;
    private boolean isCmpVariantAndCmpNeeded = false;

    //d0 notifications
    private long d0NotifDelayTimeInMs = 3600000L;
    private boolean isEligibleToShowD0Notif = false;

    //trivia notifs
    private boolean isEligibleToShowTriviaNotif = false;
    private boolean isValidNotifOptsV3Exp = false;

    private int lastPurchaseTime = 0;
    private boolean isEligibleForAlwaysOnScreen = false;

    private String countryCode = "";
    private boolean isEligibleToShowDbcD0Notif = false;
    private int dailyRewardClaimed = 0;
    private boolean isRiverRaceEventActive = false;
    private int riverRaceEndTimestamp = 0;
    /**
     * The resource path that getTriviaJsonPath returns when stored data does not override it.
     */
    private String triviaNotifJsonPath = "res/config/triviaNotifs.json";
    private boolean isPetActivityRunning = false;
    private long petActivityEndTimestampInMs = -1;
    private long nextEggAvailableTimestampInMs = -1;
    /**
     * Together with petOngoingActivity, holds non-empty defaults that callers receive until stored
     * data supplies pet values.
     */
    private String activePetName = "Lily";
    private String petOngoingActivity = "Eating";
    private boolean isPetFeatureUnlocked = false;
    private String lastBuildUpdateTime = "";
    //Clear streak notif data
    private int activeStreakType = 0;
    private int previousDayStreakType = 0;
    private int totalStreakDays = 0;
    //install ts
    private long gameInstallTimeStamp = 0;
    private int currPuzzle = 0;

    private int dailyCelebrationVariant = 0;
    private long timedHintsNotifTimestamp = 0;
    private long mysteryBoxNotifTimestamp = 0;
    private String mysteryBoxNotifType = "";

    /**
     * Private, so instances come only from get and a single shared copy is kept.
     */
    private Game() {}

    /**
     * Loads data from data file to memory.
     * @return true if load was success, false otherwise
     */
    private boolean load() {
        // Any exception raised below is caught at the end, logged, and reported as false; this
        // includes malformed JSON and a key holding the wrong type. Fields assigned before the
        // failing key keep their new values, and later ones keep their previous values.
        try {
            // The native data key is read first. The key in Constants.GAME_DATA_FILE is tried only
            // when the first read returns null.
            String gameDataString = GameSpecific.loadFromLocalStorage("wr_game_native_data.json");
            if (gameDataString == null) {
                gameDataString = GameSpecific.loadFromLocalStorage(Constants.GAME_DATA_FILE);
                // With neither source available, this marks the launch as first and returns false.
                // Every field then keeps its default, or the value from an earlier load if this is
                // a reload.
                if (gameDataString == null) {
                    isFirstLaunch = true;
                    return false;
                }
            }
            // Each key is guarded by has, so a missing key never throws; a present key of the
            // wrong type still does.
            JSONObject data = new JSONObject(gameDataString);
            if (data.has("lastLogin")) {
                this.lastLogin = data.getInt("lastLogin");
            }
            if (data.has("consecutiveLogins")) {
                this.consecutiveLogins = data.getInt("consecutiveLogins");
            }
            // curCountry and curLevel both come from the "curCountry" key, so getCurCountry and
            // getCurLevel return the same string.
            if (data.has("curCountry")) {
                this.curCountry = data.getString("curCountry");
                this.curLevel = data.getString("curCountry");
            }
            if (data.has("puzCompleted")) {
                this.puzCompleted = data.getInt("puzCompleted");
            }
            if (data.has("puzzleCount")) {
                this.puzzleCount = data.getInt("puzzleCount");
            }
            if (data.has("isPayer")) {
                this.isPayer = data.getBoolean("isPayer");
            }
            if (data.has("ansWord")) {
                this.ansWord = data.getString("ansWord");
            }
            if (data.has("appOpenVersion")) {
                this.appOpenVersion = data.getInt("appOpenVersion");
            }
            if (data.has("showDailyPuzzleNotifs")) {
                this.showDailyPuzzleNotifs = data.getInt("showDailyPuzzleNotifs");
            }
            if (data.has("showDailyPuzzleExpiryNotifs")) {
                this.showDailyPuzzleExpiryNotifs = data.getInt("showDailyPuzzleExpiryNotifs");
            }
            if (data.has("d0NotifTriggerDelayInMins")) {
                this.d0NotifTriggerDelayInMins = data.getInt("d0NotifTriggerDelayInMins");
            }
            //Welcome Gift Notifications variables
            if (data.has("rewardForWelcomeGiftNotif")) {
                this.rewardForWelcomeGiftNotif = data.getInt("rewardForWelcomeGiftNotif");
            }
            if (data.has("isEligibleToShowWelcomeGiftNotif")) {
                this.isEligibleToShowWelcomeGiftNotif = data.getBoolean("isEligibleToShowWelcomeGiftNotif");
            }
            if (data.has("daysToSendWelcomeGiftLapserNotif")) {
                this.daysToSendWelcomeGiftLapserNotif = data.getInt("daysToSendWelcomeGiftLapserNotif");
            }
            if (data.has("showSpinnerNotifs")) {
                this.showSpinnerNotifs = data.getBoolean("showSpinnerNotifs");
            }
            if (data.has("showDebugOptions")) {
                this.showDebugOptions = data.getInt("showDebugOptions");
            }
            if (data.has("bonusJarFull")) {
                this.bonusJarFull = data.getBoolean("bonusJarFull");
            }
            if (data.has("notifsPriority")) {
                this.notifsPriority = data.getString("notifsPriority");
            }
            if (data.has("numSpinsAvailable")) {
                this.numSpinsAvailable = data.getInt("numSpinsAvailable");
            }
            if (data.has("shouldShowDailyBonusCalendarNotif")) {
                this.shouldShowDailyBonusCalendarNotif = data.getBoolean("shouldShowDailyBonusCalendarNotif");
            }
            if (data.has("nextDailyClaimTimestamp")) {
                this.nextDailyClaimTimestamp = data.getInt("nextDailyClaimTimestamp");
            }
            if (data.has("nextDailyRewardDay")) {
                this.nextDailyRewardDay = data.getInt("nextDailyRewardDay");
            }
            if (data.has("allNotificationCap")) {
                this.allNotificationCap = data.getInt("allNotificationCap");
            }
            if (data.has("eventNotificationCap")) {
                this.eventNotificationCap = data.getInt("eventNotificationCap");
            }
            if (data.has("isPiggyFullNotifEligible")) {
                this.isPiggyFullNotifEligible = data.getInt("isPiggyFullNotifEligible");
            }
            if (data.has("isPiggyOnStoreNotifEligible")) {
                this.isPiggyOnStoreNotifEligible = data.getInt("isPiggyOnStoreNotifEligible");
            }
            if (data.has("isPiggyResetNotifEligible")) {
                this.isPiggyResetNotifEligible = data.getInt("isPiggyResetNotifEligible");
            }
            if (data.has("piggyResetTimestamp")) {
                this.piggyResetTimestamp = data.getInt("piggyResetTimestamp");
            }
            if (data.has("curPiggyLevel")) {
                this.curPiggyLevel = data.getInt("curPiggyLevel");
            }
            if (data.has("letterHuntNotifTimings")) {
                this.letterHuntNotifTimings = data.getString("letterHuntNotifTimings");
            }
            if (data.has("letterHuntObjectsRemainingToUnlock")) {
                this.letterHuntObjectsRemainingToUnlock = data.getInt("letterHuntObjectsRemainingToUnlock");
            }
            if (data.has("isUserEligibleForD0D1Notifs")) {
                this.isUserEligibleForD0D1Notifs = data.getBoolean("isUserEligibleForD0D1Notifs");
            }
            if (data.has("sessionLimitForD0D1Notifs")) {
                this.sessionLimitForD0D1Notifs = data.getInt("sessionLimitForD0D1Notifs");
            }
            if (data.has("currentSessionNumber")) {
                this.currentSessionNumber = data.getInt("currentSessionNumber");
            }
            if (data.has("dForUser")) {
                this.dForUser = data.getInt("dForUser");
            }
            if (data.has("puzzPartiallyComp")) {
                this.puzzPartiallyComp = data.getBoolean("puzzPartiallyComp");
            }
            if (data.has("numberOfD0D1Notifications")) {
                this.numberOfD0D1Notifications = data.getInt("numberOfD0D1Notifications");
            }
            if (data.has("d0d1NotifDelayAfterSession")) {
                this.d0d1NotifDelayAfterSession = data.getInt("d0d1NotifDelayAfterSession");
            }
            if (data.has("d0d1NotifAnsWord")) {
                this.d0d1NotifAnsWord = data.getString("d0d1NotifAnsWord");
            }
            if (data.has("nextDailyBonusRewardDay")) {
                this.nextDailyBonusRewardDay = data.getInt("nextDailyBonusRewardDay");
            }
            if (data.has("nextDailyBonusClaimTimestamp")) {
                this.nextDailyBonusClaimTimestamp = data.getInt("nextDailyBonusClaimTimestamp");
            }
            if (data.has("shouldShowDailyBonusNotif")) {
                this.shouldShowDailyBonusNotif = data.getBoolean("shouldShowDailyBonusNotif");
            }
            if (data.has("shouldSendDailyBonusMilestoneNotif")) {
                this.shouldSendDailyBonusMilestoneNotif = data.getBoolean("shouldSendDailyBonusMilestoneNotif");
            }
            if (data.has("dailyBonusNotifSwitch")) {
                this.dailyBonusNotifSwitch = data.getInt("dailyBonusNotifSwitch");
            }
            if (data.has("dailyBonusRevampVariant")) {
                this.dailyBonusRevampVariant = data.getInt("dailyBonusRevampVariant");
            }
            if (data.has("notifOptsVariant")) {
                this.notifOptsVariant = data.getInt("notifOptsVariant");
            }
            if (data.has("notifOptsV2Variant")) {
                this.notifOptsV2Variant = data.getInt("notifOptsV2Variant");
            }
            if (data.has("totalPuzzlesCount")) {
                this.totalPuzzlesCount = data.getInt("totalPuzzlesCount");
            }
            if (data.has("isInBonusNotifOptsVariant")) {
                this.isInBonusNotifOptsVariant = data.getBoolean("isInBonusNotifOptsVariant");
            }
            if (data.has("bonusNotifOptsPriotiySwitch")) {
                this.bonusNotifOptsPriotiySwitch = data.getInt("bonusNotifOptsPriotiySwitch");
            }
            if (data.has("dailyQuestNotifCohortEligibility")) {
                this.dailyQuestNotifCohortEligibility = data.getInt("dailyQuestNotifCohortEligibility");
            }
            if (data.has("rewardedVideosNotifTimeOffsetInMillis")) {
                this.rewardedVideosNotifTimeOffsetInMillis = data.getLong("rewardedVideosNotifTimeOffsetInMillis");
            }
            if (data.has("shouldSendRVNotif")) {
                this.shouldSendRVNotif = data.getBoolean("shouldSendRVNotif");
            }
            if (data.has("rewardedVideosDailyNotifCap")) {
                this.rewardedVideosDailyNotifCap = data.getInt("rewardedVideosDailyNotifCap");
            }
            if (data.has("totdWord")) {
                this.totdWord = data.getString("totdWord");
            }
            if (data.has("totdProgressLevel")) {
                this.totdProgressLevel = data.getInt("totdProgressLevel");
            }
            if (data.has("totdCooldownEndTimestamp")) {
                this.totdCooldownEndTimestamp = data.getLong("totdCooldownEndTimestamp");
            }
            if (data.has("totdEventEndTimeStamp")) {
                this.totdEventEndTimeStamp = data.getInt("totdEventEndTimeStamp");
            }
            //GDPR
            if (data.has("privacyPolicyStatus")) {
                this.privacyPolicyStatus = data.getBoolean("privacyPolicyStatus");
            }
            if (data.has("showPrivacyPolicy")) {
                this.showPrivacyPolicy = data.getBoolean("showPrivacyPolicy");
            }
            if (data.has("userOptedOut")) {
                this.userOptedOut = data.getBoolean("userOptedOut");
            }
            if (data.has("gameEnv")) {
                this.gameEnv = data.getString("gameEnv");
            }
            if (data.has("welcomeBackLapserDays")) {
                this.welcomeBackLapserDays = data.getInt("welcomeBackLapserDays");
            }
            if (data.has("isEligibleForWelcomeBackLapserNotif")) {
                this.isEligibleForWelcomeBackLapserNotif = data.getBoolean("isEligibleForWelcomeBackLapserNotif");
            }
            if (data.has("gdprOptedOut")) {
                this.gdprOptedOut = data.getBoolean("gdprOptedOut");
            }
            // The isNull check skips an explicit JSON null. getBoolean would reject a null with an
            // exception, ending the load early and leaving all later keys unread.
            if (data.has("isCmpVariantAndCmpNeeded") && !data.isNull("isCmpVariantAndCmpNeeded")) {
                this.isCmpVariantAndCmpNeeded = data.getBoolean("isCmpVariantAndCmpNeeded");
            }
            if (data.has("d0NotifDelayTimeInMs")) {
                this.d0NotifDelayTimeInMs = data.getLong("d0NotifDelayTimeInMs");
            }
            if (data.has("isEligibleToShowD0Notif")) {
                this.isEligibleToShowD0Notif = data.getBoolean("isEligibleToShowD0Notif");
            }
            //trivia notifs
            if (data.has("isEligibleToShowTriviaNotif")) {
                this.isEligibleToShowTriviaNotif = data.getBoolean("isEligibleToShowTriviaNotif");
            }
            if (data.has("isValidNotifOptsV3Exp")) {
                this.isValidNotifOptsV3Exp = data.getBoolean("isValidNotifOptsV3Exp");
            }
            if (data.has("lastPurchaseTime")) {
                this.lastPurchaseTime = data.getInt("lastPurchaseTime");
            }
            if (data.has("isEligibleForAlwaysOnScreen")) {
                this.isEligibleForAlwaysOnScreen = data.getBoolean("isEligibleForAlwaysOnScreen");
            }
            if (data.has("countryCode")) {
                this.countryCode = data.getString("countryCode");
            }
            if (data.has("isEligibleToShowDbcD0Notif")) {
                this.isEligibleToShowDbcD0Notif = data.getBoolean("isEligibleToShowDbcD0Notif");
            }
            if (data.has("dailyRewardClaimed")) {
                this.dailyRewardClaimed = data.getInt("dailyRewardClaimed");
            }
            if (data.has("isRiverRaceEventActive")) {
                this.isRiverRaceEventActive = data.getBoolean("isRiverRaceEventActive");
            }
            if (data.has("riverRaceEndTimestamp")) {
                this.riverRaceEndTimestamp = data.getInt("riverRaceEndTimestamp");
            }
            if (data.has("triviaNotifJsonPath")) {
                this.triviaNotifJsonPath = data.getString("triviaNotifJsonPath");
            }
            if (data.has("isPetActivityRunning")) {
                this.isPetActivityRunning = data.getBoolean("isPetActivityRunning");
            }
            if (data.has("petActivityEndTimestampInMs")) {
                this.petActivityEndTimestampInMs = data.getLong("petActivityEndTimestampInMs");
            }
            if (data.has("nextEggAvailableTimestampInMs")) {
                this.nextEggAvailableTimestampInMs = data.getLong("nextEggAvailableTimestampInMs");
            }
            if (data.has("activePetName")) {
                this.activePetName = data.getString("activePetName");
            }
            if (data.has("petOngoingActivity")) {
                this.petOngoingActivity = data.getString("petOngoingActivity");
            }
            if (data.has("isPetFeatureUnlocked")) {
                this.isPetFeatureUnlocked = data.getBoolean("isPetFeatureUnlocked");
            }
            if (data.has("activeStreakType")) {
                this.activeStreakType = data.getInt("activeStreakType");
            }
            if (data.has("previousDayStreakType")) {
                this.previousDayStreakType = data.getInt("previousDayStreakType");
            }
            if (data.has("totalStreakDays")) {
                this.totalStreakDays = data.getInt("totalStreakDays");
            }
            if (data.has("lastBuildUpdateTime")) {
                this.lastBuildUpdateTime = data.getString("lastBuildUpdateTime");
            }
            if (data.has("installTimeStamp")) {
                this.gameInstallTimeStamp = data.getLong("installTimeStamp");
            }
            if (data.has("dailyCelebrationVariant")) {
                this.dailyCelebrationVariant = data.getInt("dailyCelebrationVariant");
            }
            // Uses the same null guard as isCmpVariantAndCmpNeeded, so a null timestamp keeps the
            // current value instead of aborting the remaining keys.
            if (data.has("timedHintsNotifTimestamp") && !data.isNull("timedHintsNotifTimestamp")) {
                this.timedHintsNotifTimestamp = data.getLong("timedHintsNotifTimestamp");
            }
            if (data.has("mysteryBoxNotifTimestamp") && !data.isNull("mysteryBoxNotifTimestamp")) {
                this.mysteryBoxNotifTimestamp = data.getLong("mysteryBoxNotifTimestamp");
            }
            // A null type is skipped, so the field keeps its current string.
            if (data.has("mysteryBoxNotifType") && !data.isNull("mysteryBoxNotifType")) {
                this.mysteryBoxNotifType = data.getString("mysteryBoxNotifType");
            }
            if (data.has("currPuzzle")) {
                this.currPuzzle = data.getInt("currPuzzle");
            }

            // Reaching here means every present key parsed, so the instance now reflects storage.
            return true;
        } catch (Exception e) {
            // Failure is only logged and reported through the return value. get ignores that
            // value, so it still hands back the instance with whatever fields were set.
            Analytics.logException(e);
            return false;
        }
    }
    /**
     * Returns the shared instance. It builds the instance on first use and reloads it when
     * setGameDataUpdated has been called since the last load. It throws if setContext has not
     * supplied a context, even when an instance already exists. A failed or first-launch load
     * still yields an instance, filled with defaults.
     */
    public static Game get() throws Exception {
        if (context == null) {
            throw new Exception("Game context must be initialized before asking for game object.");
        }
        if (game == null) {
            game = new Game();
            game.load();
            // A fresh load already reflects storage, so a dirty flag raised before creation is
            // cleared to avoid reading the same data twice.
            isGameDataUpdated = false;
        }
        // The reload reuses the existing object, so references callers already hold see the new
        // values. Keys missing from the new data keep their old values.
        if (isGameDataUpdated) {
            game.load();
            isGameDataUpdated = false;
        }
        return game;
    }

    /**
     * When an instance exists, this skips both the context check and the dirty-flag reload. It can
     * therefore return values older than the last setGameDataUpdated call; only a call made before
     * any instance exists goes through get.
     */
    public static Game getInstance() throws Exception {
        if(game != null) {
            return game;
        }
        return get();
    }
    public int getLastLogin() {
        return lastLogin;
    }
    public int getConsecutiveLogins() {
        return consecutiveLogins;
    }
    
    public String getCurLevel() {
        return this.curLevel;
    }

    public String getCurCountry() {
        return this.curCountry;
    }
    
    /**
     * Static, so it can be read before any instance is built. It reflects a load that found no
     * data until onPause clears it.
     */
    public static boolean getIsFirstLaunch() {
        return isFirstLaunch;
    }
    
    public int getPuzCompleted() {
        return this.puzCompleted;
    }
    
    /**
     * Prefers totalPuzzlesCount and falls back to puzzleCount only when that is zero. For example,
     * totalPuzzlesCount 0 and puzzleCount 40 give 40, while 55 and 40 give 55.
     */
    public int getTotalPuzzles() {
        if(this.totalPuzzlesCount == 0){
            return this.puzzleCount;
        } else {
            return this.totalPuzzlesCount;
        }
    }

    public boolean getIsPayer() {
        return this.isPayer;
    }

    public int getShowDailyPuzzleNotifs() {
        return showDailyPuzzleNotifs;
    }

    public int getShowDailyPuzzleExpiryNotifs() {
        return showDailyPuzzleExpiryNotifs;
    }

    /**
     * Returns the minutes value stored under "d0NotifTriggerDelayInMins", default 60, under a
     * getter name that differs from the key.
     */
    public int getD0NotifTimeWelcomeGift() {
        return d0NotifTriggerDelayInMins;
    }

    public int getRewardForWelcomeGiftNotif() {
        return rewardForWelcomeGiftNotif;
    }

    public boolean getIsEligibleToShowWelcomeGiftNotif() {
        return isEligibleToShowWelcomeGiftNotif;
    }

    public int getDaysToSendWelcomeGiftLapserNotif() {
        return daysToSendWelcomeGiftLapserNotif;
    }

    public boolean getShowSpinnerNotifs() {
        return showSpinnerNotifs;
    }

    public int getShowDebugOptions(){
        return showDebugOptions;
    }

    public String getAnsWord() {
        return ansWord;
    }

    public int getAppOpenVersion() {
        return appOpenVersion;
    }

    /**
     * This getter and the next four purchase and ads-free getters return fixed numbers and read no
     * stored data: 0, 1, 0, 0 and 0.
     */
    public int getLastPackagePurchase(){
        return 0;
    }

    public int getPurchaseByPackage(){
        return 1;
    }

    public int isNewPurchaseFlowEnabled(){
        return 0;
    }

    public int getAdsFreeExperiencePackage1Hours(){
        return 0;
    }

    public int getAdsFreeExperiencePackage2Hours(){
        return 0;
    }

    public boolean isBonusJarFull() {
        return bonusJarFull;
    }

    public String getNotifsPriority() {
        return this.notifsPriority;
    }

    public int getNumSpinsAvailable() {
        return numSpinsAvailable;
    }

    public boolean shouldShowDailyBonusCalendarNotif() {
        return shouldShowDailyBonusCalendarNotif;
    }

    /**
     * Returns the int from "nextDailyClaimTimestamp", or -1 when that key was never loaded.
     */
    public int getNextdailyClaimTime() {
        return nextDailyClaimTimestamp;
    }

    public int getNextDailyRewardDay() {
        return nextDailyRewardDay;
    }

    public int getAllNotificationCap() {
        return allNotificationCap;
    }

    public int getEventNotificationCap() {
        return eventNotificationCap;
    }

    /**
     * Splits the stored string on colons and parses each piece as a long, with empty pieces
     * becoming 0. "100::300" gives [100, 0, 300], and an empty string gives [0]. String.split
     * drops trailing empty pieces, so "100:200:" gives [100, 200]. A non-numeric piece makes
     * Long.parseLong throw NumberFormatException out of this method. A new array is built on every
     * call.
     */
    public long[] getLetterHuntNotifTimings(){
        String[] stringTimings = letterHuntNotifTimings.split(":");
        long[] timeStamps = new long[stringTimings.length];
        for(int index = 0;index < stringTimings.length; index++){
            // An empty piece comes from an empty string or two colons in a row, and counts as 0
            // instead of failing to parse.
            if(stringTimings[index].equals("")){
                timeStamps[index] = 0;
            } else {
                timeStamps[index] = Long.parseLong(stringTimings[index]);
            }
        }
        return timeStamps;
    }

    public int getLetterHuntObjectsRemainingToUnlock() {
        return letterHuntObjectsRemainingToUnlock;
    }

    /**
     * Returns the raw int stored as "isPiggyFullNotifEligible"; the two getters below likewise
     * read the store and reset keys.
     */
    public int getUserEligibilityForFullPiggyNotif() {
        return isPiggyFullNotifEligible;
    }

    public int getUserEligibilityForPiggyStoreNotif() {
        return isPiggyOnStoreNotifEligible;
    }
    public int getUserEligibilityForPiggyResetNotif() {
        return isPiggyResetNotifEligible;
    }
    public int getPiggyResetTimestamp() {
        return this.piggyResetTimestamp;
    }

    public int getCurrentPiggyLevel() {
        return this.curPiggyLevel;
    }

    public boolean getUserEligibilityForD0D1(){
        return (this.isUserEligibleForD0D1Notifs);
    }

    public int getSessionLimitForD0D1() {
        return sessionLimitForD0D1Notifs;
    }
    public int getSessionNumber() {
        return currentSessionNumber;
    }
    public int getDforUser() {
        return dForUser;
    }
    public boolean getPuzPartiallyComp() {
        return puzzPartiallyComp;
    }
    public int getNumberOfD0D1Notifications() {
        return numberOfD0D1Notifications;
    }

    public int getD0D1NotifDelayAfterSession(){
        return d0d1NotifDelayAfterSession;
    }
    public String getD0D1NotifAnsWord(){
        return d0d1NotifAnsWord;
    }
    public int getNextDailyBonusRewardDay() { return nextDailyBonusRewardDay; }
    public int getNextDailyBonusClaimTimestamp() { return nextDailyBonusClaimTimestamp; }
    public boolean getShouldShowDailyBonusNotif() { return shouldShowDailyBonusNotif; }
    public boolean getShouldSendDailyBonusMilestoneNotif() {
        return shouldSendDailyBonusMilestoneNotif;
    }
    public int getDailyBonusNotifSwitch() {
        return dailyBonusNotifSwitch;
    }
    public int getDailyBonusRevampVariant() {
        return dailyBonusRevampVariant;
    }
    public int getNotifOptsVariant(){
        return notifOptsVariant;
    }
    public int getNotifOptsV2Variant(){
        return notifOptsV2Variant;
    }
    public int getTotalPuzzlesCount(){
        return totalPuzzlesCount;
    }
    public boolean getIsInBonusNotifOptsVariant(){
        return isInBonusNotifOptsVariant;
    }
    public int getBonusNotifOptsPriotiySwitch(){
        return bonusNotifOptsPriotiySwitch;
    }
    public int getDailyQuestNotifCohortEligibility(){
        return dailyQuestNotifCohortEligibility;
    }
    public boolean getShouldSendRVNotif(){
        return shouldSendRVNotif;
    }
    public long getRewardedVideosNotifTimeOffsetInMillis(){
        return rewardedVideosNotifTimeOffsetInMillis;
    }

    /**
     * Returns 1 when no stored value was loaded.
     */
    public int getRewardedVideosDailyNotifCap(){ return rewardedVideosDailyNotifCap;}

    public String getTotdWord() {
        return totdWord;
    }
    
    public int getTotdProgressLevel(){
        return totdProgressLevel;
    }

    public long getTotdCooldownEndTimestamp(){
        return totdCooldownEndTimestamp;
    }
    
    public int getTotdEventEndTimeStamp(){
        return totdEventEndTimeStamp;
    }
    
    /**
     * True only when neither opt-out flag is set and at least one of privacyPolicyStatus and
     * showPrivacyPolicy is true. For example, status true with userOptedOut true gives false.
     * Status false, show true and no opt-outs gives true.
     */
    public boolean getPrivacyPolicyStatus(){
        return !gdprOptedOut && !userOptedOut && (privacyPolicyStatus || showPrivacyPolicy);
    }

    public String getGameEnv() {
        return gameEnv;
    }

    public int getWelcomeBackLapserDays() {
        return welcomeBackLapserDays;
    }

    public boolean getIsEligibleForWelcomeBackLapserNotif(){
        return isEligibleForWelcomeBackLapserNotif;
    }
    public boolean getIsCmpVariantAndCmpNeeded() {
        return isCmpVariantAndCmpNeeded;
    }
    /**
     * Uses the same either-or test as getPrivacyPolicyStatus without the opt-out checks, so it can
     * be true for a user who opted out.
     */
    public boolean isConsentInfoAvailable(){
        return (privacyPolicyStatus || showPrivacyPolicy);
    }

    public long getD0NotifDelayTimeInMs() {
        return d0NotifDelayTimeInMs;
    }

    public boolean getIsEligibleToShowD0Notif(){
        return isEligibleToShowD0Notif;
    }

    /**
     * Fixed at 1; no stored key feeds it.
     */
    public int getLapserNotifsVariant(){
        return 1;
    }

    public boolean getIsEligibleToShowTriviaNotif(){
        return isEligibleToShowTriviaNotif;
    }
    
    public boolean getIsValidNotifOptsV3Exp(){
        return isValidNotifOptsV3Exp;
    }

    public int getLastPurchaseTime() {return lastPurchaseTime;}

    public boolean getIsEligibleForAlwaysOnScreen(){
        return isEligibleForAlwaysOnScreen;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public boolean getIsEligibleToShowDbcD0Notif() {
        return isEligibleToShowDbcD0Notif;
    }

    /**
     * Returns the int stored as "dailyRewardClaimed", 0 when absent.
     */
    public int getDailyRewardStatus() {
        return dailyRewardClaimed;
    }

    public boolean getIsRiverRaceEventActive() {
        return isRiverRaceEventActive;
    }

    public int getRiverRaceEndTimestamp() {
        return riverRaceEndTimestamp;
    }

    /**
     * Returns the stored path, or the default "res/config/triviaNotifs.json".
     */
    public String getTriviaJsonPath() {
        return triviaNotifJsonPath;
    }

    public boolean getIsPetActivityRunning() {
        return isPetActivityRunning;
    }
    public long getPetActivityEndTimestampInMs() {
        return petActivityEndTimestampInMs;
    }
    public long getNextEggAvailableTimestampInMs() {
        return nextEggAvailableTimestampInMs;
    }
    public String getActivePetName() {
        return activePetName;
    }
    public String getPetOngoingActivity() {
        return petOngoingActivity;
    }
    public boolean getIsPetFeatureUnlocked() {
        return isPetFeatureUnlocked;
    }

    public String getLastBuildUpdateTime() { return lastBuildUpdateTime; };

    /**
     * Returns the loaded value, or 0 when no "activeStreakType" key was read; the two streak
     * getters below behave the same way.
     */
    public int getActiveStreakType() {
        try {
            return activeStreakType;
        }catch(Exception ex) {
            return -1;
        }
    }

    public int getPreviousDayStreakType() {
        try {
            return previousDayStreakType;
        }catch(Exception ex) {
            return -1;
        }
    }

    public int getTotalStreakDays() {
        try {
            return totalStreakDays;
        }catch(Exception ex) {
            return -1;
        }
    }

    /**
     * Comes from the stored key "installTimeStamp", or 0 if that key is absent.
     */
    public long getGameInstallTimeStamp() {
        return gameInstallTimeStamp;
    }

    public int getDailyCelebrationVariant() {
        return dailyCelebrationVariant;
    }

    public long getTimedHintsNotifTimestamp() {
        return timedHintsNotifTimestamp;
    }
    public long getMysteryBoxNotifTimestamp() {
        return mysteryBoxNotifTimestamp;
    }
    public String getMysteryBoxNotifType(){return mysteryBoxNotifType;}
    public int getCurrPuzzle() {
        return currPuzzle;
    }
    /**
     * On first launch, hands the activity to the Controller and tracks the first launch.
     * @param activityContext the app activity
     */
    public static void init(AppActivity activityContext) {
        // Does nothing unless the last load found no stored data, so get must run first for the
        // first-launch event to be sent. onPause clears the same flag, so after the first pause
        // this no longer fires.
        if (isFirstLaunch) {
            Controller.setContext(activityContext);
            // Sends an immediate "first_launch" counter with the current timestamp as a string and
            // the OS version; the remaining slots are empty strings.
            Track.trackCounterImmediate("first_launch", "start", "", "", ((Util.getCurrentTimestamp())+ ""), Util.getOsVersion(), "", "", "");
        }
    }

    /**
     * Lets callers check whether get would throw for a missing context before calling it.
     */
    public static boolean isContextSet() {
        return context != null;
    }

    /**
     * Sets the application context.
     * @param context Context
     */
    public static void setContext(Context context) {
        // Stores the context only; it neither builds nor reloads the instance.
        Game.context = context;
    }

    /**
     * Sends a "minimize" event only during a first launch. It then clears isFirstLaunch, so
     * neither this event nor init's first-launch event repeats unless a later load again finds no
     * data.
     */
    public static void onPause() {
        if (isFirstLaunch) {
            Track.trackCounterImmediate("minimize", "start", "", "", ((Util.getCurrentTimestamp())+ ""), Util.getOsVersion(), "", "", "");
        }
        // Cleared on every pause, whether or not an event was sent.
        isFirstLaunch = false;
    }

    /** isGameDataUpdated is a flag that is set whenever new game data is saved.
     * This prevents the need of reading game data file again and again.
     * It reloads data from the file only when game data has been updated */
    private static boolean isGameDataUpdated = false;

    /**
     * Call this method to set the isGameDataUpdated flag to true.
     */
    public static void setGameDataUpdated() {
        // Only raises the flag. The actual read happens on the next get, and never through
        // getInstance while an instance exists.
        isGameDataUpdated = true;
    }
}
