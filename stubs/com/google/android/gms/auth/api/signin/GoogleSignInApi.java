// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin.GoogleSignInApi): reads the
// sign-in screen's result intent.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        GoogleSignInAccount account = GoogleSignInAccount.fromResult(data);
        if (account == null) return new GoogleSignInResult(null, new Status(GoogleSignIn.SIGN_IN_CANCELLED, "No account was chosen"));
        GoogleSignIn.lastSignedIn = account;
        return new GoogleSignInResult(account, new Status(0, "Signed in"));
    }
}
