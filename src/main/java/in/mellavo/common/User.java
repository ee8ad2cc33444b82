/*
 * get() requires setContext first and throws otherwise; it creates the single User once and
 * reloads data from local storage on every call, so changes the JS side stored are seen. Each
 * update puts its keys into the loaded object and saves the whole object back, so other keys
 * survive: with {"psId":"p1","x":1} stored, updateChosenCountry("IN") writes
 * {"psId":"p1","x":1,"chosenCountry":"IN"}.
 */
package in.mellavo.common;

import android.content.Context;

import in.mellavo.Constants;
import in.mellavo.GameSpecific;
import in.mellavo.Util;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The player's profile, kept by the JS side as JSON in the shared local storage
 * (Constants.USER_DATA_FILE). get() rereads it; the update methods write their fields back into the
 * same object, so keys that only the JS side knows are kept.
 */
public class User {
    private static User user;
    private static Context context;
    private JSONObject data = new JSONObject();

    private User() {
    }

    public static User get() throws Exception {
        if (context == null) {
            throw new Exception("User context must be initialized before asking for User object.");
        }
        if (user == null) {
            user = new User();
        }
        user.load();
        return user;
    }

    public static void setContext(Context c) {
        context = c;
    }

    /** The ids every request about the player carries; empty strings for what is not known yet. */
    public static HashMap<String, String> getBaseMap() {
        HashMap<String, String> map = new HashMap<>();
        // Needs no context and does no load: it uses whatever the last get() read, or a fresh
        // empty User, whose getters then give empty strings.
        User u = user != null ? user : new User();
        map.put("refId", u.getTrackingRefId());
        map.put("psId", u.getPsId());
        map.put("fbid", FacebookWrapper.getUserId());
        map.put("fbAccessToken", FacebookWrapper.getAccessToken());
        map.put("g", "31");
        return map;
    }

    private void load() {
        String saved = GameSpecific.loadFromLocalStorage(Constants.USER_DATA_FILE);
        try {
            // A null read gives an empty profile; unparsable text is logged and the previous data
            // stays in place.
            data = saved == null ? new JSONObject() : new JSONObject(saved);
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    private void save() {
        GameSpecific.saveToLocalStorage(Constants.USER_DATA_FILE, data.toString());
    }

    public String getPsId() {
        // The getters use opt defaults, so missing keys give "" or 0 instead of throwing.
        return data.optString("psId", "");
    }

    public String getEmail() {
        return data.optString("email", "");
    }

    public String getTrackingRefId() {
        return data.optString("refId", "");
    }

    public long getCreated() {
        return data.optLong("created", 0);
    }

    public String getGameUserInfoHash() {
        return data.optString("gameUserInfoHash", "");
    }

    public String getChosenName() {
        return data.optString("chosenName", "");
    }

    public String getChosenEmail() {
        return data.optString("chosenEmail", "");
    }

    public void updateNameEmail(String name, String email) throws Exception {
        // org.json removes a key when it is put with a null value, so a null name or email deletes
        // the stored one.
        data.put("chosenName", name);
        data.put("chosenEmail", email);
        save();
    }

    public void updateAgeRange(String ageMin, String ageMax) throws Exception {
        data.put("ageMin", ageMin);
        data.put("ageMax", ageMax);
        save();
    }

    public void updateChosenCountry(String countryCode) throws Exception {
        data.put("chosenCountry", countryCode);
        save();
    }

    public void acceptPrivacyPolicy() throws Exception {
        data.put("privacyPolicyAccepted", true);
        // Accepting again overwrites the stored timestamp with the current one.
        data.put("privacyPolicyAcceptedAt", Util.getCurrentTimestamp());
        save();
    }
}
