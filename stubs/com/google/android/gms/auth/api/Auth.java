// Stand-in for Google Sign-In (com.google.android.gms.auth.api.Auth): the entry to the sign-in API.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

public final class Auth {
    private Auth() {}

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();
}
