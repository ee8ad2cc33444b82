/*
 * Holds the user's tournament event state in static fields, reloads it from a JSON file in local
 * storage and sends a leaderboard refresh request to the server. refreshLeaderboard first calls
 * load. It then picks the league or the regular endpoint by tournamentVariant and posts the stored
 * sync payload through a Controller. respHandler and respHandlerLeagues parse the returned
 * leaderboard, rebuild the member-to-score map and compute the user's new rank from the number of
 * rows ranked above the stored user score. The league handler also breaks ties on last update time
 * and sums a group score.
 */
package in.mellavo;

import android.util.Log;

import in.mellavo.common.Controller;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Event {
    /**
     * Replaced by a new Controller, pointed at the chosen server, on each refresh.
     */
    public static Controller eventController;

    /**
     * Rank as read from the file; the handlers only log it beside the newly computed rank.
     */
    private static int userRank;

    /**
     * Rank from the latest parsed response: one more than the number of rows ranked above the
     * user.
     */
    private static int userNewRank;

    private static int userScore;

    /**
     * Raw JSON text used as the d payload for the regular event; it must parse as a JSON object,
     * or refreshLeaderboard returns without sending.
     */
    private static String dataForSync = "";

    /**
     * Null until a handler parses a response successfully; each success replaces it with a fresh
     * map.
     */
    private static HashMap<String, Integer> leaderboardHashMap;

    private static int eventExpireTimestamp;

    private static int eventEndTimestamp;

    /**
     * Value 2 selects the league endpoint and payload in refreshLeaderboard; any other value
     * selects the regular event.
     */
    private static int tournamentVariant;
    private static int nextEventStartTime;
    private static int nextEventDuration;

    /**
     * Compared with each row's ua value to order equal scores in respHandlerLeagues.
     */
    private static int lastScoreUpdate;

    private static boolean isEventRewardClaimed;

    private static boolean isUserPutInLeaderboard;

    private static boolean treasureHuntEvent;
    private static int currentGroupTarget;
    /**
     * load sets this from the file; respHandlerLeagues overwrites it with the sum of all row
     * scores plus the user's own score.
     */
    private static int userGroupScore;
    private static String dataForSyncLeagues = "";

    private static boolean isAllChestClaimed;

    public static boolean getTreasureHuntEvent(){
        return treasureHuntEvent;
    }

    public static int getCurrentGroupTarget(){
        return currentGroupTarget;
    }

    public static boolean isAllChestClaimed(){
        return isAllChestClaimed;
    }

    /**
     * Each key is read only when it is present, so an absent key leaves its field unchanged. An
     * exception part way through keeps the fields already set and returns false.
     */
    public static boolean load(){
        String dataVal = "";
        try{
            dataVal = GameSpecific.loadFromLocalStorage("events_leaderboard.json");
            JSONObject jObjectEVT = new JSONObject(dataVal);
            if(jObjectEVT.has("dataForSync")){
                dataForSync = jObjectEVT.getString("dataForSync");
            }
            if(jObjectEVT.has("dataForSyncLeagues")){
                dataForSyncLeagues = jObjectEVT.getString("dataForSyncLeagues");
            }
            if(jObjectEVT.has("userRank")){
                userRank = jObjectEVT.getInt("userRank");
            }
            if(jObjectEVT.has("score")){
                userScore= jObjectEVT.getInt("score");
            }
            if(jObjectEVT.has("eventEndTimeStamp")){
                eventEndTimestamp= jObjectEVT.getInt("eventEndTimeStamp");
            }
            if(jObjectEVT.has("eventExpireTimestamp")){
                eventExpireTimestamp= jObjectEVT.getInt("eventExpireTimestamp");
            }
            if(jObjectEVT.has("eventRewardClaimed")){
                isEventRewardClaimed = jObjectEVT.getBoolean("eventRewardClaimed");
            }
            if(jObjectEVT.has("userPutInLeaderBoard")){
                isUserPutInLeaderboard = jObjectEVT.getBoolean("userPutInLeaderBoard");
            }
            if(jObjectEVT.has("tournamentVariant")){
                tournamentVariant = jObjectEVT.getInt("tournamentVariant");
            }
            // The next-event start and duration are read only when lastScoreUpdate is present.
            if(jObjectEVT.has("lastScoreUpdate")){
                lastScoreUpdate = jObjectEVT.getInt("lastScoreUpdate");
                if(jObjectEVT.has("nextEventStartTime")){
                    nextEventStartTime = jObjectEVT.getInt("nextEventStartTime");
                }
                if(jObjectEVT.has("nextEventDuration")){
                    nextEventDuration = jObjectEVT.getInt("nextEventDuration");
                }
            }

            // isNull is true for a missing key as well as for a JSON null, so these four keys are
            // skipped in both cases.
            if(!jObjectEVT.isNull("treasureHuntEvent")){
                treasureHuntEvent = jObjectEVT.getBoolean("treasureHuntEvent");
            }
            if(!jObjectEVT.isNull("currentGroupScore")){
                userGroupScore = jObjectEVT.getInt("currentGroupScore");
            }
            if(!jObjectEVT.isNull("currentGroupTarget")){
                currentGroupTarget = jObjectEVT.getInt("currentGroupTarget");
            }
            if(!jObjectEVT.isNull("isAllChestClaimed")){
                isAllChestClaimed = jObjectEVT.getBoolean("isAllChestClaimed");
            }
        }catch(Exception e){
            String msg = "No data for event yet,";
            msg += " " + e.getMessage();
            return false;
        }

        return true;
    }

    public static void refreshLeaderboard(){
        String dataForSyncVal;
        String controllerName;
        String actionName;
        String serverUrl;
        // No request is sent when the local file can't be read or parsed. It is loaded
        // first, since the variant and the sync data below come from it.
        if(!Event.load()){
            Log.e("TripCross", "event notif log: unable to load file");
            return;
        }

        // Example: variant 2 with staging on posts c=leagues, a=refresh to LOGIN_SERVER_STAGING.
        // Any other variant posts c=events, a=refreshLeaderBoard to GAME_SERVER, or to its staging
        // form.
        if(tournamentVariant == 2){
            // For league event (variant 2)
            dataForSyncVal = getDataForSyncLeagues();
            serverUrl = Util.isStaging() ? Constants.LOGIN_SERVER_STAGING : Constants.LOGIN_SERVER;
            controllerName = "leagues";
            actionName = "refresh";
        } else {
            serverUrl = Constants.GAME_SERVER;
            dataForSyncVal = getDataForSync();
            if (Util.isStaging()) {
                serverUrl = Constants.GAME_SERVER_STAGING;
            }
            controllerName = "events";
            actionName = "refreshLeaderBoard";
        }

        HashMap params = new HashMap();

        try{
            JSONObject jObject = new JSONObject();
            jObject.put("c", controllerName);
            jObject.put("a", actionName);
            // An empty or non-object sync string throws here, which logs and returns before any
            // request is made.
            jObject.put("d", new JSONObject(dataForSyncVal));
            // The body is one JSON string under the data key, for example
            // {"c":"events","a":"refreshLeaderBoard","d":{...}}.
            params.put("data", jObject.toString());

        }catch(Exception e){
            Log.e("TripCross", "event notif log: json exception" + e.getMessage());
            return;
        }

        Log.e("TripCross", "event notif log: request sent: " + (String)params.get("data"));
        eventController = new Controller(serverUrl);
        eventController.sendHttpRequest(controllerName, actionName, params);
    }

    /**
     * Handles a league response whose lb value is a JSON array in string form, with rows holding
     * sc, ua and uid.
     */
    public static void respHandlerLeagues(String controller,JSONObject response, Boolean isSuccess) {

        if(isSuccess){
            JSONArray lb_rows;
            JSONObject out;
            String lb_old;
            HashMap<String,Integer> leaderboardHashMapTemp = new HashMap<String,Integer>();
            int newRank = 1;
            int oldRank = userRank;
            int above = 0;
            int below = 0;
            int groupScore = 0;
            try
            {
                lb_old = response.getString("lb");
                lb_rows = new JSONArray(lb_old);

                for (int i = 0; i < lb_rows.length(); i++)
                {
                    out = lb_rows.getJSONObject(i);
                    int score = out.getInt("sc");
                    int uts = out.getInt("ua");
                    String uid = out.getString("uid");

                    // A duplicate uid keeps the last row's score in the map, but every row still
                    // counts toward above, below and groupScore.
                    leaderboardHashMapTemp.put(uid, score);

                    // As we consider uts only if score is equal, both conditions cannot be
                    // true at the same time.
                    if(userScore > score){
                        ++below;
                    } else if(userScore < score) {
                        ++above;
                    } else {
                        // same score, ordered by last update time
                        if(lastScoreUpdate < uts){
                            ++below;
                        } else if(lastScoreUpdate > uts) {
                            ++above;
                        }
                    }

                    groupScore += score;

                }
            } catch (Exception e)
            {
                Log.e("TripCross", "event notif log: exception while parsing the response from server");
                e.printStackTrace();
                // A parse failure returns before any field changes, so the previous map, rank and
                // group score are kept.
                return;
            }

            // Example: rows scoring 30 and 40 with userScore 50 give a groupScore of 120.
            groupScore += userScore; // current group score
            // Only rows above affect the rank; with 3 above, newRank is 4 however many rows are
            // below.
            newRank = above + 1;
            Event.userNewRank = newRank;
            leaderboardHashMap = leaderboardHashMapTemp;
            Event.userGroupScore = groupScore;

            Log.e("TripCross", "event notif log: the new rank after sync is: " + newRank + ", old rank is:" + oldRank + ", above:" + above + ", below:" + below);


        }

        else {
            Log.e("TripCross", "event notif log: request failure");
        }
    }

    /**
     * Same flow for the regular event, with rows keyed Score and Member. Equal scores count as
     * neither above nor below, so tied users share the better rank, and no group score is
     * computed.
     */
    public static void respHandler(String controller,JSONObject response, Boolean isSuccess) {

        if(isSuccess){
            JSONArray lb_rows;
            JSONObject out;
            String lb_old;
            HashMap<String,Integer> leaderboardHashMapTemp = new HashMap<String,Integer>();
            int newRank = 1;
            int oldRank = userRank;
            int above = 0;
            int below = 0;
            try
            {
                lb_old = response.getString("lb");
                lb_rows = new JSONArray(lb_old);

                for (int i = 0; i < lb_rows.length(); i++)
                {
                    out = lb_rows.getJSONObject(i);
                    int score = out.getInt("Score");
                    leaderboardHashMapTemp.put(out.getString("Member"), score);
                    // save the above number
                    if(userScore > score){
                        // below score user
                        ++below;
                    } else if(userScore < score) {
                        // above score user
                        ++above;
                    }
                }
            } catch (Exception e)
            {
                Log.e("TripCross", "event notif log: exception while parsing the response from server");
                e.printStackTrace();
                return;
            }

            // Example: scores 80, 60, 60 and 20 with userScore 60 give above 1 and newRank 2.
            newRank = above + 1;
            leaderboardHashMap = leaderboardHashMapTemp;
            Event.userNewRank = newRank;

            Log.e("TripCross", "event notif log: the new rank after sync is: " + newRank + ", old rank is:" + oldRank + ", above:" + above + ", below:" + below);


        }

        else {
            Log.e("TripCross", "event notif log: request failure");
        }
    }

    public static int getUserNewRank(){
        return userNewRank;
    }
    public static int getUserRank(){
        return userRank;
    }

    public static int getUserScore() {
        return userScore;
    }

    public static String getDataForSync(){
        return dataForSync;
    }

    public static int getEventExpireTimestamp() {
        return eventExpireTimestamp;
    }

    public static int getEventEndTimestamp() {
        return eventEndTimestamp;
    }

    public static boolean isEventRewardClaimed() {
        return isEventRewardClaimed;
    }

    public static HashMap<String, Integer> getLeaderboardHashMap() {
        return leaderboardHashMap;
    }

    public static boolean isUserPutInLeaderboard() {
        return isUserPutInLeaderboard;
    }

    public static int getNextEventStartTime() {
        return nextEventStartTime;
    }

    public static int getNextEventDuration() {
        return nextEventDuration;
    }

    public static int getUserGroupScore() {
        return userGroupScore;
    }

    public static String getDataForSyncLeagues(){
        return dataForSyncLeagues;
    }
}
