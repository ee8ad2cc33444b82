// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin.GoogleSignIn). Sign-in
// services are not rebuilt: a result without an account (see GoogleSignInAccount) fails with
// SIGN_IN_CANCELLED; a signed-in account is remembered for this process.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    static final int SIGN_IN_CANCELLED = 12501;
    static volatile GoogleSignInAccount lastSignedIn;

    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInResult result = new GoogleSignInApi().getSignInResultFromIntent(data);
        Task<GoogleSignInAccount> task = new Task<>();
        if (result.isSuccess()) task.setResult(result.getSignInAccount());
        else task.setException(new ApiException(result.getStatus()));
        return task;
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedIn;
    }
}
