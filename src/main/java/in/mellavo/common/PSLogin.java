/*
 * A static helper that runs two Google sign-in flows for the game's JavaScript layer. init stores
 * the activity that every other call uses. signInWithGoogle and signInWithPlayGames launch a
 * sign-in screen under separate request codes, and the host activity must pass its activity result
 * to handleSignInResult. A plain Google sign-in reports email, name and photo at once, while a
 * Play Games sign-in first trades its server auth code for a Firebase credential and reports id,
 * name and photo once that completes. Success reaches JavaScript through
 * sendGoogleLoginSuccessCallback and fireStatusTracking; failures send no callback.
 */
package in.mellavo.common;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PlayGamesAuthProvider;
import com.safedk.android.utils.Logger;

import in.mellavo.GameSpecific;
import in.mellavo.Util;

import org.json.JSONObject;

public class PSLogin {


    /**
     * Request codes that tell handleSignInResult which flow an activity result belongs to.
     */
    private static final int GOOGLE_SIGN_IN = 10001;
    private static final int GOOGLE_PLAY_GAMES_SIGN_IN = 10002;
    /**
     * Set by init and used for every sign-in client, the Firebase completion listener and the
     * last-account check, so init must run before any of them.
     */
    private static Activity activity;

    /**
     * Wraps the status and error code as JSON for psLoginObj.fireStatusChangeTracking, swallowing
     * any JSON or callback error. In this class it is called only with "success" and an empty
     * code.
     */
    private static void fireStatusTracking(String status, String errorCode) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("status", status);
            jsonObject.put("errorCode", errorCode);
            Util.sendJSCallBack("psLoginObj.fireStatusChangeTracking", jsonObject.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Trades the Play Games server auth code for a Firebase credential and signs in
     * asynchronously. The listener is bound to the stored activity, and only a successful sign-in
     * reaches the JavaScript callback.
     */
    public static void firebaseAuthWithPlayGames(GoogleSignInAccount acct) {
        StringBuilder stringBuilder1 = new StringBuilder("firebaseAuthWithPlayGames:");
        stringBuilder1.append(acct.getId());
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        AuthCredential credential = PlayGamesAuthProvider.getCredential(acct.getServerAuthCode());
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            mAuth.getCurrentUser();
                            // The Play Games player reaches the game as a logged-in user too.
                            sendGoogleLoginSuccessCallback(acct.getId() + ":" + acct.getDisplayName() + ":" + acct.getPhotoUrl());
                            fireStatusTracking("success", "");

                        } else {
                            // On failure the task's exception is logged and nothing is sent to
                            // JavaScript.
                            Log.w("TripCross", "signInWithCredential:failure", task.getException());

                        }
                    }
                });
    }


    /**
     * Reads the account from the result intent. getResult throws ApiException when sign-in failed
     * or was cancelled, which becomes a false return. On success it sends email:name:photo URL and
     * reports success.
     */
    private static boolean handleGmailSignInResult(int requestCode, int resultCode, Intent data) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);


            StringBuilder stringBuilder1 = new StringBuilder("Google login results: - ");
            stringBuilder1.append(account.getEmail());
            stringBuilder1.append(" - ");

            stringBuilder1.append(account.getDisplayName());
            stringBuilder1.append(" - ");
            stringBuilder1.append(account.getPhotoUrl());
            StringBuilder stringBuilder2 = new StringBuilder("googleSignIn - results ");
            stringBuilder2.append(account.getEmail());
            stringBuilder2.append(" - ");

            stringBuilder2.append(account.getDisplayName());
            stringBuilder2.append(" - ");
            stringBuilder2.append(account.getPhotoUrl());

            // A missing display name or photo URL is concatenated as the text "null".
            sendGoogleLoginSuccessCallback(account.getEmail() + ":" + account.getDisplayName() + ":" + account.getPhotoUrl());
            fireStatusTracking("success", "");
            return true;
        } catch (ApiException e) {

            // The ApiException status code indicates the failure reason.
            StringBuilder stringBuilder1 = new StringBuilder("Google sign in failed");

            stringBuilder1.append(e.getStatusCode());
            stringBuilder1.append(" - ");
            stringBuilder1.append(e.getMessage());
            Log.w("TripCross", stringBuilder1.toString(), e);
            return false;
        }
    }


    /**
     * Returns true as soon as the Google part succeeds, before the Firebase sign-in started here
     * completes. A null result or an unsuccessful status returns false.
     */
    private static boolean handlePlayGamesSignInResult(int requestCode, int resultCode, Intent data) {

        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        if (result == null) {
            return false;
        }

        if (result.isSuccess()) {

            GoogleSignInAccount acct = result.getSignInAccount();

            firebaseAuthWithPlayGames(acct);
            return true;
        } else {
            result.getStatus().getStatusMessage();
            return false;
        }
    }


    /**
     * Returns false both for unknown request codes and for failed sign-ins, so a false result
     * alone does not tell the two apart.
     */
    public static boolean handleSignInResult(int requestCode, int resultCode, Intent data) {
        // Routes the activity result to the handler for its request code.

        switch (requestCode) {
            case GOOGLE_SIGN_IN:
                return handleGmailSignInResult(requestCode, resultCode, data);
            case GOOGLE_PLAY_GAMES_SIGN_IN:
                return handlePlayGamesSignInResult(requestCode, resultCode, data);
            default:
                return false;
        }
    }

    public static void init(Activity mainActivity) {
        activity = mainActivity;
    }

    /**
     * Relies on the account cached by Google Sign-In: true means some account signed in earlier,
     * without checking whether its token is still valid.
     */
    public static boolean isGoogleLoggedIn() {


        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account == null) {
            return false;
        }
        return true;

    }


    /**
     * A null intent is skipped instead of being passed to startActivityForResult.
     */
    public static void startActivityForResultSafely(Activity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }

        activity.startActivityForResult(intent, requestCode);
    }



    public static void sendGoogleLoginSuccessCallback(String userDetails) {

        JSONObject jsonObject = new JSONObject();
        // Limit the split so the photo URL keeps its own ':' characters
        String[] userData = userDetails.split(":", 3);
        try {
            jsonObject.put("googleId", userData[0]);
            jsonObject.put("name", userData[1]);
            jsonObject.put("photoUrl", userData[2]);
            jsonObject.put("type", "google");
            Util.sendJSCallBack("userObj.loginSuccessActions", jsonObject.toString());
        } catch (Exception e) {

        }
    }


    /**
     * Requests an ID token and email with the client id from GameSpecific; the result comes back
     * through handleSignInResult under GOOGLE_SIGN_IN.
     */
    public static void signInWithGoogle() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(GameSpecific.getGoogleSignInClient())
                .requestEmail()
                .build();
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResultSafely(activity, signInIntent, GOOGLE_SIGN_IN);
    }

    /**
     * Uses the games sign-in options and asks for a server auth code, which
     * firebaseAuthWithPlayGames later trades for a Firebase credential.
     */
    public static void signInWithPlayGames() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestServerAuthCode(GameSpecific.getGoogleSignInClient())
                .build();


        // Build a GoogleSignInClient with the options specified by gso.
        GoogleSignInClient mGoogleSignInClientNew = GoogleSignIn.getClient(activity, gso);

        Intent signInIntentNew = mGoogleSignInClientNew.getSignInIntent();
        startActivityForResultSafely(activity, signInIntentNew, GOOGLE_PLAY_GAMES_SIGN_IN);

    }
}
