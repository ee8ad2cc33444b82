/*
 * Passes mini-game messages between the native side and a Flutter module. The outbound methods
 * build a small JSON message with a "route" (usually a game name) and an "action". They fill it
 * from colon-separated parameter strings and hand its text to
 * FlutterBridge.sendDataToFlutterModule. Inbound, handleDartCall reads an action and known
 * arguments from a Flutter MethodCall and forwards them, mostly through Util.sendJSCallBack into
 * psMiniGamesObj functions, or through GameSpecific.sendCallBack. All members are static and no
 * state is kept; the string constants are the route and action names both directions use.
 */
package in.mellavo.common;

import io.flutter.plugin.common.MethodCall;

import in.mellavo.GameSpecific;
import in.mellavo.Util;
import in.mellavo.common.flutter.FlutterBridge;

import org.json.JSONObject;

public class PSMiniGames {
    /**
     * Route names in messages are the mixed-case values such as WordSearch; the lower-case content
     * values, GUESS_RIGHT_WORD and ANAGRAM are the keys getContentNameFromGameName maps them to.
     */
    public static final String PSCONTENT = "PSContent";
    public static final String LB_LITE = "lbLite";
    public static final String WORD_SEARCH = "WordSearch";
    public static final String LETTER_RUSH = "LetterRush";
    public static final String TRIVIA = "Trivia";
    public static final String WORD_SEARCH_FOR_CONTENT = "word_search";
    public static final String TRIVIA_FOR_CONTENT = "trivia";
    public static final String BOGGLE_FOR_CONTENT = "boggle";
    public static final String WORD_HUNT_CONTENT = "word_hunt";
    public static final String BOGGLE = "Boggle";
    public static final String SPELLBINDER = "SpellBinder";
    public static final String LETTER_HUNT = "LetterHunt";
    public static final String WORD_HUNT = "WordHunt";
    public static final String GUESS_RIGHT_WORD = "guess_right_word";
    public static final String ANAGRAM = "anagram";
    /**
     * Action names for messages sent to Flutter, alongside the literal actions such as "open",
     * "init" and "config" used below.
     */
    public static final String ACTION_REFRESH_REQUEST = "refreshRequest";
    public static final String ACTION_FETCH_REQUEST = "fetchRequest";
    public static final String ACTION_SYNC_USER_SCORE = "syncUserScore";
    public static final String SHOW_TOASTER = "showToaster";
    public static final String UPDATE_USER_VARIANT = "updateUserVariant";

    /**
     * LetterHunt, SpellBinder and WordHunt get the raw parameter string under "info". Any other
     * game expects tickets:endTime:eventId:theme:screen, so "3:1700000:ev1:animals:home" gives
     * currentTickets 3 and endTimeStamp 1700000. This is the only caller here of the four-argument
     * send overload.
     */
    public static void playGame(String gameName, String gamePlayParams){
        JSONObject jsonObject = new JSONObject();
        String[] criteria = gamePlayParams.split(":");
        try {
            jsonObject.put("route", gameName);
            jsonObject.put("action", "open");
            if(gameName.equals(LETTER_HUNT) || gameName.equals(SPELLBINDER) || gameName.equals(WORD_HUNT)){
                jsonObject.put("info", gamePlayParams);
            }else{
                // parseInt throws on text that is not a number or is outside int range, and a
                // missing field throws an index error. The catch then skips the remaining puts, so
                // "x:5:a:b:c" leaves only route and action in the message.
                jsonObject.put("currentTickets", Integer.parseInt(criteria[0]));
                jsonObject.put("endTimeStamp", Integer.parseInt(criteria[1]));
                jsonObject.put("miniEventID", criteria[2]);
                jsonObject.put("puzzleTheme", criteria[3]);
                jsonObject.put("screenName", criteria[4]);
            }

        } catch (Exception e) {
        }

        // Runs even when filling the message failed, so a partial message still goes out.
        FlutterBridge.sendDataToFlutterModule(jsonObject.toString(), true, false, false);
    }

    /**
     * Sends one init message per colon-separated name, so "Trivia:Boggle" produces two messages
     * routed to Trivia and Boggle. An empty string splits into one empty name, which sends one
     * message with an empty route.
     */
    public static void initMiniGames(String gameNames){
        String[] gameName = gameNames.split(":");
        for(int i=0; i<gameName.length; i++){
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("route", gameName[i]);
                jsonObject.put("action", "init");
            } catch (Exception e) {
            }
            FlutterBridge.sendDataToFlutterModule(jsonObject.toString(), false);
        }
    }

    /**
     * Unlike initMiniGames, this builds a single PSContent init message holding the value 1 under
     * each game's content key. For example, "LetterRush:Trivia" adds anagram:1 and trivia:1. An
     * unmapped name is used as its own key, and a repeated name just rewrites the same key.
     */
    public static void initPSContent(String gameName){
        String[] gameNames = gameName.split(":");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("route", PSCONTENT);
            jsonObject.put("action", "init");
            for(int i=0; i<gameNames.length; i++) {
                jsonObject.put(getContentNameFromGameName(gameNames[i]), 1);
            }
        } catch (Exception e) {
        }
        FlutterBridge.sendDataToFlutterModule(jsonObject.toString(), false, true);
    }

    /**
     * For games other than the three raw-string games, configParams is
     * ticketToken:tournamentName:coins:eventTime:ftueDelay. For example, "t-2:Cup:50:300:10" gives
     * ticketsRequiredToPlay 2, tournamentName Cup and coinsRequiredToPlay 50.
     */
    public static void configData(String gameName, String configParams){
        String[] param = configParams.split(":");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("route", gameName);
            jsonObject.put("action", "config");
            if(gameName.equals(LETTER_HUNT) || gameName.equals(SPELLBINDER) || gameName.equals(WORD_HUNT)){
                jsonObject.put("config", configParams);
            }else {
                // getRequiredTicketCount throws when the token has no dash. Like any parse failure
                // here, that stops the remaining fields, but the message is still sent.
                jsonObject.put("ticketsRequiredToPlay", getRequiredTicketCount(param[0]));
                jsonObject.put("tournamentName", param[1]);
                jsonObject.put("coinsRequiredToPlay", Integer.parseInt(param[2]));
                jsonObject.put("eventTime", Integer.parseInt(param[3]));
                jsonObject.put("ftuePlayDelay", Integer.parseInt(param[4]));
            }

        } catch (Exception e) {
        }
        FlutterBridge.sendDataToFlutterModule(jsonObject.toString(), false, true);
    }

    /**
     * tourneyData is forwarded as an unparsed string under "data", with lbLite as the action for
     * the given route.
     */
    public static void checkAndShowLBLiteOnFlutter(String gameName, String tourneyData){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("route", gameName);
            jsonObject.put("action", LB_LITE);
            jsonObject.put("data", tourneyData);

        } catch (Exception e) {
        }
        FlutterBridge.sendDataToFlutterModule(jsonObject.toString(), false);
    }

    /**
     * All three LetterRush request senders put requestData through as a string without parsing it.
     * Only the action differs between them, and only this one adds a refresh endpoint.
     */
    public static void sendRequestDataToFlutterForRefresh(String requestData, String endPoint, boolean isStagingBuild){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("route", LETTER_RUSH);
            jsonObject.put("action", ACTION_REFRESH_REQUEST);
            jsonObject.put("data", requestData);
            jsonObject.put("refreshEndPoint", endPoint);
            jsonObject.put("isStaging", isStagingBuild);
        } catch (Exception e) {
        }
        FlutterBridge.sendDataToFlutterModule(jsonObject.toString(), false);
    }

    public static void sendRequestDataToFlutterForFetch(String requestData, boolean isStagingBuild){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("route", LETTER_RUSH);
            jsonObject.put("action", ACTION_FETCH_REQUEST);
            jsonObject.put("data", requestData);
            jsonObject.put("isStaging", isStagingBuild);
        } catch (Exception e) {
        }
        FlutterBridge.sendDataToFlutterModule(jsonObject.toString(), false);
    }

    public static void sendRequestDataToFlutterForSyncScore(String requestData,  boolean isStagingBuild){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("route", LETTER_RUSH);
            jsonObject.put("action", ACTION_SYNC_USER_SCORE);
            jsonObject.put("data", requestData);
            jsonObject.put("isStaging", isStagingBuild);
        } catch (Exception e) {
        }
        FlutterBridge.sendDataToFlutterModule(jsonObject.toString(), false);
    }

    /**
     * The route comes from the input itself: "Trivia:4:250" sends update_data to Trivia with icon
     * 4 and curCoins 250.
     */
    public static void sendIconForOutro(String iconNumberAndCoinsCountForHUD){
        String[] data = iconNumberAndCoinsCountForHUD.split(":");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("route", data[0]);
            jsonObject.put("action", "update_data");
            jsonObject.put("icon", Integer.parseInt(data[1]));
            jsonObject.put("curCoins", Integer.parseInt(data[2]));
        } catch (Exception e) {
        }
        FlutterBridge.sendDataToFlutterModule(jsonObject.toString(), false);
    }

    /**
     * Only LetterRush, WordSearch, Trivia and Boggle place the banner at the top. Any other name,
     * including the other game constants, sends false.
     */
    public static void setFlutterBannerPosition(String gameName){
        boolean isAtTop = false;
        switch (gameName){
            case LETTER_RUSH:
            case WORD_SEARCH:
            case TRIVIA:
            case BOGGLE:
                isAtTop = true;
                break;
        }
        FlutterBridge.setFlutterBannerPositionTop(isAtTop);
    }

    /**
     * The ticket count stays a string in the message; it is not parsed.
     */
    public static void showTicketGrantToasterOnFlutter(String gameName, String ticketCount){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("route", gameName);
            jsonObject.put("action", SHOW_TOASTER);
            jsonObject.put("data", ticketCount);

        } catch (Exception e) {
        }
        FlutterBridge.sendDataToFlutterModule(jsonObject.toString(), false);
    }

    /**
     * The payload goes through as given, with no route or action wrapper added.
     */
    public static void passMinigamesDataToFlutter(String minigamesData, boolean isForFlutterScreen) {
        FlutterBridge.sendDataToFlutterModule(minigamesData, isForFlutterScreen);
    }

    public static void updateVideoAvailableStatus(String gameNameAndVideoAvailability){
        String[] data = gameNameAndVideoAvailability.split(":");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("route", data[0]);
            jsonObject.put("action", "update_data");
            // parseBoolean yields true only for "true", ignoring case, so "Trivia:yes" sends
            // false. A missing second field throws and leaves isVideoAvailable out of the message.
            jsonObject.put("isVideoAvailable", Boolean.parseBoolean(data[1]));

        } catch (Exception e) {
        }
        FlutterBridge.sendDataToFlutterModule(jsonObject.toString(), false);
    }

    public static void onRewardVideoComplete(String gameName) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("route", gameName);
            jsonObject.put("action", "onreward_complete");

        } catch (Exception e) {
        }
        FlutterBridge.sendDataToFlutterModule(jsonObject.toString(), false);
    }

    public static void onRewardVideoClose(String gameName) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("route", gameName);
            jsonObject.put("action", "onreward_close");

        } catch (Exception e) {
        }
        FlutterBridge.sendDataToFlutterModule(jsonObject.toString(), false);
    }

    /**
     * Only the first colon-separated field is read, so "true:extra" sends true.
     */
    public static void updatePlayAnotherStatus(String gameName, String enablePlayAnother) {
        JSONObject jsonObject = new JSONObject();
        String[] data = enablePlayAnother.split(":");
        try {
            jsonObject.put("route", gameName);
            jsonObject.put("action", "updatePlayAnotherStatus");
            jsonObject.put("enablePlayAnother", Boolean.parseBoolean(data[0]));

        } catch (Exception e) {
        }
        FlutterBridge.sendDataToFlutterModule(jsonObject.toString(), false);
    }

    /**
     * gameName may hold several colon-separated routes; each gets its own message carrying the
     * same variant number.
     */
    public static void updateUserVariant(String gameName, int updatedUserVariant) {
        String[] data = gameName.split(":");

        for(int i=0;i<data.length;i++) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("route", data[i]);
                jsonObject.put("action", UPDATE_USER_VARIANT);
                jsonObject.put("updatedUserVariant", updatedUserVariant);
            } catch (Exception e) {
            }
            FlutterBridge.sendDataToFlutterModule(jsonObject.toString(), false);
        }
    }

    /**
     * Returns the integer after the first dash, so "tickets-3" gives 3 and "a-5-b" gives 5.
     * Nothing is caught here: no dash raises an index error and a non-number raises
     * NumberFormatException, both reaching the caller.
     */
    public static int getRequiredTicketCount(String token){
        String[] resp = token.split("-");
        return Integer.parseInt(resp[1]);
    }

    /**
     * Matches literal strings equal to the route constants. LetterRush maps to anagram and
     * SpellBinder to guess_right_word, and an unlisted name such as LetterHunt is returned
     * unchanged.
     */
    public static String getContentNameFromGameName(String gameName){

        switch (gameName){
            case "LetterRush":
                gameName = ANAGRAM;
                break;
            case "SpellBinder":
                gameName = GUESS_RIGHT_WORD;
                break;
            case "Trivia":
                gameName = TRIVIA_FOR_CONTENT;
                break;
            case "WordSearch":
                gameName = WORD_SEARCH_FOR_CONTENT;
                break;
            case "Boggle":
                gameName = BOGGLE_FOR_CONTENT;
                break;
            case "WordHunt":
                gameName = WORD_HUNT_CONTENT;
                break;
        }

        return gameName;
    }

    /**
     * This and the following JS forwarders hand their payload to Util.sendJSCallBack under a
     * psMiniGamesObj function name; the ones with no payload pass an empty string.
     */
    public static void closeGame(JSONObject jsonObject) {
        Util.sendJSCallBack("psMiniGamesObj.closeGame", jsonObject.toString());
    }

    public static void updatePSContentCheckAndDownloadStatus() {
        Util.sendJSCallBack("psMiniGamesObj.updatePSContentCheckAndDownloadStatus", "");
    }

    public static void handleMiniGamesData(JSONObject jsonObject) {
        Util.sendJSCallBack("psMiniGamesObj.handleMiniGamesData", jsonObject.toString());
    }

    public static void updateContentAllocation(JSONObject jsonObject) {
        Util.sendJSCallBack("psMiniGamesObj.updateContentAllocation", jsonObject.toString());
    }

    public static void initComplete(String gameName) {
        Util.sendJSCallBack("psMiniGamesObj.miniGameInitComplete", gameName);
    }

    public static void startRewardedVideo(String placement) {
        Util.sendJSCallBack("psMiniGamesObj.startRewardedVideo", placement);
    }

    public static void onPlayAnotherAction() {
        Util.sendJSCallBack("psMiniGamesObj.onPlayAnotherAction", "");
    }

    public static void playInterstitial() {
        Util.sendJSCallBack("psMiniGamesObj.playInterstitial", "");
    }

    // region Letter Hunt related calls

    public static void initLetterHunt(String data) {
        // The send sits inside the try here, so unlike most senders above, nothing is sent if
        // building the message throws.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("route", LETTER_HUNT);
            jsonObject.put("action", "init");
            jsonObject.put("config", data);
            FlutterBridge.sendDataToFlutterModule(jsonObject.toString(), false, true);
        }catch (Exception e){}
    }

    public static void forceInitLetterHuntAssets() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("route", LETTER_HUNT);
            jsonObject.put("action", "force_init_assets");
            FlutterBridge.sendDataToFlutterModule(jsonObject.toString(), false, true);
        }catch (Exception e){}
    }

    // endregion

    // Backslashes are escaped before the response is handed to the JS callback.
    public static void respHandler(String responseString) {
        // replace works on literal text, so each backslash becomes two. A null response throws
        // here, before the try is reached.
        String respString = responseString.replace("\\", "\\\\");
        try {
            Util.sendJSCallBack("psMiniGamesObj.respHandler", respString);
        }
        catch (Exception ex) {
        }
    }

    /**
     * Returns true for every action, known or not. Arguments are copied into data with their
     * values as passed, and only when present. data is built before the switch so that the
     * closeGame, handleMiniGamesData, contentAllocationDone, objectRevealed,
     * firePuzzleClearAdjustEvent and assetsDownloaded actions can forward it.
     */
    public static boolean handleDartCall(MethodCall call) {
        // The action name comes in the "a" argument; the remaining arguments are collected for every action.
        String action = (String) call.argument("a");
        JSONObject data = new JSONObject();
        try {
            if (call.hasArgument("eventType")) {
                data.put("eventType", call.argument("eventType"));
            }
            if (call.hasArgument("ticketsLeft")) {
                data.put("ticketsLeft", call.argument("ticketsLeft"));
            }
            if (call.hasArgument("score")) {
                data.put("score", call.argument("score"));
            }
            if (call.hasArgument("wordsSolved")) {
                data.put("wordsSolved", call.argument("wordsSolved"));
            }
            if (call.hasArgument("longestWordFound")) {
                data.put("longestWordFound", call.argument("longestWordFound"));
            }
            if (call.hasArgument("invalidWordsCount")) {
                data.put("invalidWordsCount", call.argument("invalidWordsCount"));
            }
            if (call.hasArgument("objectIndex")) {
                data.put("objectIndex", call.argument("objectIndex"));
            }
            if (call.hasArgument("objectsRevealedInSceneCount")) {
                data.put("objectsRevealedInSceneCount", call.argument("objectsRevealedInSceneCount"));
            }
            if (call.hasArgument("objectsRevealedInStageCount")) {
                data.put("objectsRevealedInStageCount", call.argument("objectsRevealedInStageCount"));
            }
            if (call.hasArgument("gameOver")) {
                data.put("gameOver", call.argument("gameOver"));
            }
            if (call.hasArgument("gameCompleted")) {
                data.put("gameCompleted", call.argument("gameCompleted"));
            }
            if (call.hasArgument("puzzlesPlayed")) {
                data.put("puzzlesPlayed", call.argument("puzzlesPlayed"));
            }
            if (call.hasArgument("contentVariant")) {
                data.put("contentVariant", call.argument("contentVariant"));
            }
            if (call.hasArgument("puzzlesSuccessfullyCompletedInLifetime")) {
                data.put("puzzlesSuccessfullyCompletedInLifetime", call.argument("puzzlesSuccessfullyCompletedInLifetime"));
            }
        } catch (Exception ex) {
        }
        // A switch on a String throws NullPointerException when the call has no "a" argument.
        switch (action) {
            case "initComplete":
                initComplete((String) call.argument("gameName"));
                break;

            case "startRewardedVideo":
                // The placement passed is the channel method name from call.method, not one of the
                // call's arguments.
                startRewardedVideo(call.method);
                break;

            case "onPlayAnotherAction":
                onPlayAnotherAction();
                break;

            case "playInterstitial":
                playInterstitial();
                break;

            case "video_availability":
                // Reuses the eventType argument as the payload and targets minigamesCommonObj
                // instead of psMiniGamesObj.
                GameSpecific.sendCallBack("minigamesCommonObj.updateVideoAvailableStatus", (String) call.argument("eventType"));
                break;

            case "closeGame":
                PSMiniGames.closeGame(data);
                break;

            case "handleMiniGamesData":
                PSMiniGames.handleMiniGamesData(data);
                break;

            case "contentAllocationDone":
                PSMiniGames.updateContentAllocation(data);
                break;

            case "updatePSContentCheckAndDownloadStatus":
                PSMiniGames.updatePSContentCheckAndDownloadStatus();
                break;

            case "respHandler":
                PSMiniGames.respHandler((String) call.argument("resp"));
                break;

            case "objectRevealed":
                GameSpecific.sendCallBack("psMiniGamesObj.letterHuntObjectRevealed", data.toString());
                break;

            case "firePuzzleClearAdjustEvent":
                GameSpecific.sendCallBack("minigamesCommonObj.sendSpellBinderPuzzleCompleteAdjustEvent", data.toString());

                break;

            case "assetsDownloaded":
                GameSpecific.sendCallBack("psMiniGamesObj.letterHuntAssetsDownloaded", data.toString());
                break;

            // Unknown actions are ignored, but the method still reports them as handled.
            default:
                break;
        }
        return true;
    }

}
