package in.mellavo.common;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.GraphRequest;

/**
 * The game's Facebook session: its activity-result callback manager, the player's access token,
 * and the two friend lists (friends who play, then friends to invite) fetched for Friends.
 */
public class FacebookWrapper {
    private static Activity activity;
    private static FacebookWrapper instance;
    private static CallbackManager callbackManager;

    private FacebookWrapper() {
        callbackManager = CallbackManager.Factory.create();
    }

    public static void setActivity(Activity act) {
        activity = act;
    }

    public static FacebookWrapper get() {
        if (instance == null) {
            instance = new FacebookWrapper();
        }
        return instance;
    }

    public static CallbackManager getCallbackManager() {
        return callbackManager;
    }

    /** The player's token, "" while not logged in with Facebook. */
    public static String getAccessToken() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token == null ? "" : token.getToken();
    }

    /** The player's Facebook id, "" while not logged in with Facebook. */
    public static String getUserId() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token == null ? "" : token.getUserId();
    }

    public static void getPlayingFriends() {
        fetch("/me/friends", true);
    }

    public static void getInvitableFriends() {
        fetch("/me/invitable_friends", false);
    }

    private static void fetch(String path, final boolean playing) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null) {
            return;
        }
        GraphRequest.newGraphPathRequest(token, path, response -> {
            if (response.getJSONObject() == null) {
                return;
            }
            if (playing) {
                Friends.updatePlayingFriends(response.getJSONObject());
            } else {
                Friends.updateInvitableFriends(response.getJSONObject());
            }
        }).executeAsync();
    }
}
