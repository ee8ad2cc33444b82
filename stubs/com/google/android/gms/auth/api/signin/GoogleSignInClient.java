// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin.GoogleSignInClient): makes
// the intent that opens the sign-in screen, carrying the options asked for.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

public final class GoogleSignInClient {
    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .putExtra("callingPackage", activity.getPackageName())
                .putExtra("games", options.games)
                .putExtra("idTokenClientId", options.idTokenClientId)
                .putExtra("email", options.email)
                .putExtra("serverAuthCodeClientId", options.serverAuthCodeClientId);
    }
}
