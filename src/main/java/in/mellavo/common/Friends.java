/*
 * Keeps one shared in-memory set of friend lists (playing, invitable and server-synced "ps"
 * friends), with their refresh timestamps and counters, mirrored as a single JSON string in local
 * storage under Constants.FRIENDS_FILE. get() lazily creates the instance and loads it from
 * storage, and most static methods then work on that one instance. attemptUpdate, when the data is
 * stale, asks FacebookWrapper for playing friends. updatePlayingFriends stores them and then calls
 * FacebookWrapper.getInvitableFriends, and updateInvitableFriends stores that list and stamps
 * lastUpdate. The server list goes out through syncPsFriends and comes back through respHandler.
 * Each update reloads from storage, replaces one field and saves again.
 */
package in.mellavo.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import in.mellavo.Constants;
import in.mellavo.GameSpecific;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Friends {

    /**
     * Replaced by a new Controller on every syncPsFriends call that passes its credential check.
     */
    public static Controller friendsController = null;
    /**
     * The single instance. reset, respHandler and downloadTopKInvitableFriends dereference it
     * directly, so get() must have run before them.
     */
    private static Friends friends = null;
    private static Context context = null;
    private JSONArray invitableFriends = new JSONArray();
    private JSONArray playingFriends = new JSONArray();
    private JSONArray psFriends = new JSONArray();
    private long lastUpdate = 0;
    private long lastPsUpdate = 0;
    private int lastReqTo = 0;
    private int lastInviteTo = 0;
    private JSONObject sentAtMap = new JSONObject();

    private Friends() {}

    public static void attemptPsFriendsUpdate() {
        if (friends == null) {
            try {
                friends = get();
            } catch (Exception e) {
                Analytics.logException(e);
                return;
            }
        }
        // A zero lastPsUpdate, as on a fresh or reset instance or after a failed load, lets any
        // current timestamp above 86400 trigger a sync.
        if (PSUtil.getCurrentTimestamp() - friends.lastPsUpdate > 86400) {
            syncPsFriends();
        }
    }

    /**
     * Needs the instance to exist and at least numFriends invitable entries; otherwise the
     * JSONException from getJSONObject reaches the caller. Each entry adds "url,name.jpg;", so
     * with friends A and B the second call receives "urlA,A.jpg;urlB,B.jpg;".
     */
    public static void downloadTopKInvitableFriends(int numFriends) throws JSONException {
        String urlFilenameString = "";
        for (int i = 0 ; i < numFriends ; ++i) {
            JSONObject friend = friends.invitableFriends.getJSONObject(i);
            urlFilenameString += friend.getJSONObject("picture").getJSONObject("data").getString("url") + "," + friend.getString("name") + ".jpg;";
            GameSpecific.downloadFile(friend.getString("name"), urlFilenameString,"", "", "");
        }
        new StringBuilder().append("downloading invitable friends ").append(urlFilenameString);
    }

    public static void attemptUpdate() {
        if (friends == null) {
            try {
                friends = get();
            } catch (Exception e) {
                Analytics.logException(e);
                return;
            }
        }
        // lastUpdate is set only in updateInvitableFriends, so this stays true until an invitable
        // list has actually been stored.
        if (PSUtil.getCurrentTimestamp() - friends.lastUpdate > 86400) {
            FacebookWrapper.getPlayingFriends(); //this will get triggered in sequence of playing friends and invitable friends
        } else {
            new StringBuilder().append("DEBUG:: Unable to fetch friends right now ").append(friends.lastUpdate);
        }
        // Runs whether or not the refresh above was started; it has its own staleness check.
        attemptPsFriendsUpdate();
    }

    /**
     * Fills ids and bitmaps, which must each hold at least num slots, with names and pictures read
     * from "<filesDir>/<name>.jpg". That is the file name downloadTopKInvitableFriends requests.
     * It returns -1 on an exception, -2 with no instance, -3 with an empty list, -4 when a picture
     * can't be decoded, and otherwise the last index used.
     */
    public static int getRandomInvitable(Bitmap[] bitmaps, String[] ids, int num) {
        int nextIndex = getRandomInvitableIndex();
        if (nextIndex == -1 || nextIndex == -2 || nextIndex == -3) {
            return nextIndex;
        }
        int numInvitable = friends.invitableFriends.length();
        try {
            for(int i = 0 ; i < num ; ++i) {
                // Start 3 with 5 friends and num 3: i=0 gives 3, i=1 gives 4, i=2 gives 6, which
                // is at least 5 and becomes 0, so 0 is returned. Slots filled before a failure
                // stay filled.
                nextIndex += i;
                nextIndex %= 10;
                if (nextIndex >= numInvitable) {
                    nextIndex = 0;
                }
                ids[i] = friends.invitableFriends.getJSONObject(nextIndex).getString("name");
                bitmaps[i] = BitmapFactory.decodeFile(PSUtil.getFilesDirPath() + "/" + ids[i] + ".jpg");
                if (bitmaps[i] == null) {
                    return -4;
                }
            }
        } catch (Exception e) {
            Analytics.logException(e);
            return -1;
        }
        return nextIndex;
    }

    /**
     * Draws from PSUtil.getRandomIntInRange(0, 10).
     */
    public static int getRandomInvitableIndex() {
        if (friends == null) {
            return -2;
        }
        int numInvitable = friends.invitableFriends.length();
        if (numInvitable == 0) {
            return -3;
        }
        int nextIndex = PSUtil.getRandomIntInRange(0, 10);
        // Only a draw above the count falls back to 0. With 4 friends a draw of 4 is returned, and
        // getRandomInvitable's own >= check then maps it to 0.
        if (nextIndex > numInvitable) {
            nextIndex = 0;
        }
        return nextIndex;
    }

    /**
     * A failed load does not throw. It writes the default empty state back to storage instead, so
     * the thrown Exception can only come from elsewhere.
     */
    public static Friends get() throws Exception {
        if (friends == null) {
            friends = new Friends();
            // friends is assigned before load runs because load's catch saves through the static
            // field, not through this.
            friends.load();
        }
        return friends;
    }

    /**
     * Fields are replaced in key order. If the stored JSON lacks, say, psFriends, the earlier
     * lists are already loaded while psFriends and lastPsUpdate keep their old values, and that
     * mixture is saved back.
     */
    private boolean load() {
        try {
            String fData = GameSpecific.loadFromLocalStorage(Constants.FRIENDS_FILE);
            JSONObject parsed = new JSONObject(fData);
            playingFriends = parsed.getJSONArray("playingFriends");
            invitableFriends = parsed.getJSONArray("invitableFriends");
            lastUpdate = parsed.getLong("lastUpdate");
            lastReqTo = parsed.getInt("lastReqTo");
            lastInviteTo = parsed.getInt("lastInviteTo");
            sentAtMap = parsed.getJSONObject("sentAtMap");
            psFriends = parsed.getJSONArray("psFriends");
            lastPsUpdate = parsed.getLong("lastPsUpdate");
            return true;
        } catch (Exception e) {
            friends.save();
            return false;
        }
    }

    /**
     * Clears memory only; the stored file keeps its contents until the next save.
     */
    public static void reset() {
        friends.invitableFriends = new JSONArray();
        friends.playingFriends = new JSONArray();
        friends.psFriends = new JSONArray();
        friends.lastUpdate = 0;
        friends.lastPsUpdate = 0;
        friends.lastReqTo = 0;
        friends.lastInviteTo = 0;
        friends.sentAtMap = new JSONObject();
    }

    /**
     * Only the "sync" URL is handled, and a failed request leaves state untouched. The "psfriends"
     * value is itself a JSON string, parsed again to reach its "Friends" array.
     */
    public static void respHandler(String url, JSONObject response, boolean success) {
        if (url.equals("sync")) {
            if (!success) {
                return;
            }
            try {
                String psFriendsString = response.getString("psfriends");
                JSONObject psFriendsObj = new JSONObject(psFriendsString);
                friends.psFriends = psFriendsObj.getJSONArray("Friends");
                friends.lastPsUpdate = PSUtil.getCurrentTimestamp();
                friends.save();
            } catch (Exception e) {
                Analytics.logException(e);
            }
        }
    }

    public static void setContext(Context newContext) {
        context = newContext;
    }
    public static void syncPsFriends() {
        HashMap<String, String> paramMap;
        try {
            // A failure here is logged but does not stop the request from being built from
            // User.getBaseMap().
            User.get();
        } catch (Exception e) {
            Analytics.logException(e);
        }
        paramMap = User.getBaseMap();
        // No request is sent unless all three credentials are non-empty.
        if (paramMap.get("fbAccessToken").equals("") || paramMap.get("refId").equals("") || paramMap.get("fbid").equals("")) {
            return;
        }
        // The answer reaches respHandler("sync", ...) through GameSpecific.processResponse.
        HashMap<String, String> params = new HashMap<>();
        // The body is one "data" field holding {"c":"friends","a":"sync","d":<base map as JSON>}.
        params.put("data", "{\"c\":\"friends\",\"a\":\"sync\",\"d\":" + new JSONObject(paramMap) + "}");
        friendsController = new Controller(Constants.GAME_SERVER);
        friendsController.sendHttpRequest("friends", "sync", params);
    }

    public static void updateInvitableFriends(JSONObject response) {
        try {
            if (friends == null) {
                friends = get();
            }
            if (friends == null) {
                return;
            }
            // Reloading first picks up what updatePlayingFriends saved, so this save does not
            // write back an older playing list.
            friends.load();
            friends.invitableFriends = response.getJSONArray("data");
            new StringBuilder().append("Invitable friends:").append(friends.invitableFriends.length());
            friends.lastUpdate = PSUtil.getCurrentTimestamp();
            friends.save();
            new StringBuilder().append("DEBUG:: Friends fetched:").append(friends.invitableFriends.length()).append(";").append(friends.playingFriends.length());
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    /**
     * Leaves lastUpdate alone, so a stored playing list alone does not clear the staleness check
     * in attemptUpdate.
     */
    public static void updatePlayingFriends(JSONObject response) {
        try {
            if (friends == null) {
                try {
                    friends = get();
                } catch (Exception e) {
                    Analytics.logException(e);
                    return;
                }
            }
            friends.load();
            friends.playingFriends = response.getJSONArray("data");
            friends.save();
            // Called only after the playing list has been saved.
            FacebookWrapper.getInvitableFriends();
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    /**
     * Appends the current FacebookWrapper access token to a 200x200 picture request for fbid.
     */
    public String getFbPicUrl(String fbid) {
        return "https://graph.facebook.com/" + fbid + "/picture?type=normal&width=200&height=200&access_token=" + FacebookWrapper.getAccessToken();
    }

    /**
     * Serializes the static instance rather than this, writing all eight persisted fields. It
     * returns false if building the JSON or writing it throws.
     */
    public boolean save() {
        JSONObject toSave = new JSONObject();
        try {
            toSave.put("playingFriends", friends.playingFriends);
            toSave.put("invitableFriends", friends.invitableFriends);
            toSave.put("psFriends", friends.psFriends);
            toSave.put("lastUpdate", friends.lastUpdate);
            toSave.put("lastPsUpdate", friends.lastPsUpdate);
            toSave.put("lastReqTo", friends.lastReqTo);
            toSave.put("lastInviteTo", friends.lastInviteTo);
            toSave.put("sentAtMap", friends.sentAtMap);
            GameSpecific.saveToLocalStorage(Constants.FRIENDS_FILE, toSave.toString());
        } catch (Exception e) {
            Analytics.logException(e);
            return false;
        }
        return true;
    }
}
